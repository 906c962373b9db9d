/*
 * Keeps the device user's own profile and the local picture files of profiles. My profile is built
 * on demand from the dispatch id and a name stored in default shared preferences, and only the
 * name is saved back. Pictures live in a profiles folder under the app's files directory, at the
 * path each Profile computes. loadImage reads them through Glide, keyed on each file's
 * modification time.
 */
package com.motorola.ptt.profile

import android.content.Context
import android.net.Uri
import android.widget.ImageView
import androidx.preference.PreferenceManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.model.profile.Profile
import java.io.File

/** Profiles on the device: my own profile, the profiles directory and the pictures in it. */
object ProfileUtils {
    private const val KEY_MY_NAME = "preference_my_profile_name"
    private const val PROFILE_REQUEST_VALUE = 20

    /**
     * The pixel size Glide scales avatars to: small for list items, large for the profile screen.
     */
    enum class AvatarSize(val px: Int) { ITEM(96), PROFILE(480) }

    /** My profile: my dispatch id and the name I gave. */
    @JvmStatic
    fun getMyProfile(context: Context): Profile? = Profile(
        MainApp.getInstance().ipDispatch.dispatchId,
        PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_MY_NAME, null)
    )

    @JvmStatic
    fun getMyProfile(): Profile = getMyProfile(MainApp.getInstance())!!

    @JvmStatic
    fun saveMyProfile(context: Context, profile: Profile) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_MY_NAME, profile.name).apply()
    }

    /** The directory holding the profile pictures, ending with a separator. */
    @JvmStatic
    fun getProfilesDirectoryPath(context: Context): String {
        val dir = File(context.filesDir, "profiles")
        dir.mkdirs()
        // The trailing separator lets callers append a file name directly. mkdirs creates
        // filesDir/profiles on first use and does nothing when the folder exists.
        return dir.absolutePath + File.separator
    }

    @JvmStatic
    fun hasMyProfilePicture(context: Context): Boolean = File(getMyProfile(context)!!.getImagePath(context)).exists()

    @JvmStatic
    fun removeMyProfilePicture(context: Context) {
        File(getMyProfile(context)!!.getImagePath(context)).delete()
    }

    /** Copies the image at [source] into my profile picture. */
    @JvmStatic
    fun saveMyProfilePicture(context: Context, source: Uri) {
        val target = File(getMyProfile(context)!!.getImagePath(context))
        context.contentResolver.openInputStream(source)?.use { input ->
            target.outputStream().use { input.copyTo(it) }
        }
    }

    /** How many profiles are requested from the server at a time. */
    @JvmStatic
    fun getProfileRequestValue(): Int = PROFILE_REQUEST_VALUE

    /** Shows the profile's picture in [view], or [placeholder] when it has none. */
    @JvmStatic
    @JvmOverloads
    fun loadImage(
        profile: Profile?,
        view: ImageView,
        size: AvatarSize = AvatarSize.ITEM,
        placeholder: Int = R.drawable.ic_contact_picture_holo_light,
        context: Context = view.context
    ) {
        // A null profile or a missing file shows the placeholder at once, without starting a Glide
        // request.
        val file = profile?.let { File(it.getImagePath(context)) }
        if (file == null || !file.exists()) {
            view.setImageResource(placeholder)
            return
        }
        // The signature is the file's last-modified time, so a picture replaced at the same path
        // is loaded fresh instead of from Glide's cache.
        Glide.with(context)
            .load(file)
            .apply(RequestOptions().override(size.px).placeholder(placeholder).error(placeholder)
                .signature(ObjectKey(file.lastModified())))
            .into(view)
    }
}
