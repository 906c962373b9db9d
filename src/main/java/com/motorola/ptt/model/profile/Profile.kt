package com.motorola.ptt.model.profile

import android.content.Context
import com.motorola.ptt.profile.ProfileUtils

/**
 * A user's public profile: the PTT address (ufmi) and the name. Kotlin callers use both the
 * property and getName()/setName(), so the property's accessors carry other JVM names.
 */
data class Profile @JvmOverloads constructor(
    var ufmi: String = "",
    @get:JvmName("name") @set:JvmName("name") var name: String? = null,
    /** The picture as Base64 JPEG, only while it travels to or from the profile server. */
    var image: String? = null
) {
    fun getName(): String? = name

    fun setName(name: String?) {
        this.name = name
    }

    /** Where this profile's picture is kept on the device. */
    fun getImagePath(context: Context): String = ProfileUtils.getProfilesDirectoryPath(context) + ufmi + ".jpg"
}
