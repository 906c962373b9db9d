package com.motorola.ptt.model.profile

import android.content.Context
import com.motorola.ptt.profile.ProfileUtils

/**
 * A user's public profile: the PTT address (ufmi) and the name.
 */
data class Profile @JvmOverloads constructor(
    var ufmi: String = "",
    var name: String? = null,
    /** The picture as Base64 JPEG, only while it travels to or from the profile server. */
    var image: String? = null
) {
    /** Where this profile's picture is kept on the device. */
    fun getImagePath(context: Context): String = ProfileUtils.getProfilesDirectoryPath(context) + ufmi + ".jpg"
}
