package com.motorola.ptt.repository

import android.content.Context
import com.motorola.ptt.model.profile.Profile

/**
 * The profiles of other users, as the profile server gives them.
 */
class ProfileRepository(context: Context) {

    /** Fetches the profiles of [profiles]' addresses that the server knows. */
    fun getProfiles(profiles: List<Profile>, shouldFetchRemote: Boolean = true, shouldFetchRemoteSettings: Boolean = false) {
    }
}
