package com.motorola.ptt.model.profile

import android.content.Context
import java.io.File

/**
 * A user's public profile: the PTT address (ufmi) and the name.
 */
data class Profile @JvmOverloads constructor(
    var ufmi: String = "",
    var name: String? = null
) {
    /** Where this profile's picture is kept on the device. */
    fun getImagePath(context: Context): String = File(context.filesDir, "profiles/$ufmi.jpg").path
}
