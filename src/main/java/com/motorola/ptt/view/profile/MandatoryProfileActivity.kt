/*
 * Runs a one-time profile setup screen where the user enters a display name and can set a picture,
 * then hands off to MainActivity. The stored profile is loaded off the UI thread, and the next
 * button is swapped between enabled and disabled versions as the name text changes. A picture
 * change goes from a dialog through a runtime permission check, then the camera or gallery, then
 * ImagePreviewActivity; an OK result from the preview reloads the image. Shared preferences carry
 * state across launches: onResume skips this screen when "preference_mandatory_profile_screen" is
 * false, startMainActivity writes it false, and onPause or a permission denial writes it back to
 * true while the two should-show flags are still set.
 */
package com.motorola.ptt.view.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toast

import androidx.annotation.NonNull
import androidx.annotation.Nullable
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.signature.ObjectKey
import com.motorola.ptt.MainActivity
import com.motorola.ptt.R
import com.motorola.ptt.contacts.discovery.ContactDiscoveryManager
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.permission.PermissionManager
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.util.makeClearableEditText
import com.motorola.ptt.util.setOnAllClickListener
import com.motorola.ptt.viewmodel.ProfileViewModel

import java.io.File

import kotlinx.android.synthetic.main.activity_mandatory_profile.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Each request code below serves as both the permission request code and the activity request
 * code, so onRequestPermissionsResult and onActivityResult dispatch on the same values.
 */
class MandatoryProfileActivity : BaseEditProfileActivity() {

    companion object {
        private const val TAG = "MandatoryProfileActivity"

        /**
         * Extra keys and source tags sent to ImagePreviewActivity by startPreviewPicture.
         */
        private const val EXTRA_IMAGE_URI: String = "EXTRA_IMAGE_URI"
        private const val EXTRA_IMAGE_SOURCE: String = "EXTRA_IMAGE_SOURCE"
        private const val EXTRA_ORIGIN_CLASS: String = "EXTRA_ORIGIN_CLASS"

        private const val SOURCE_CAMERA = "CAMERA"
        private const val SOURCE_GALLERY = "GALLERY"

        private const val RC_PROFILE_FROM_CAMERA = 1001
        private const val RC_PROFILE_FROM_GALLERY = 1002

        /**
         * Handed to PermissionManager in onResume and matched again in onRequestPermissionsResult.
         */
        private const val RC_MANDATORY_PERMISSIONS = 100

        private const val RC_PROFILE_PREVIEW = 1007
    }

    /**
     * Read from the launching intent. It decides the value written to "preference_show_contacts"
     * and whether contact discovery runs after next is pressed.
     */
    private var isAfterLogin = false
    /**
     * Set by onUpdateProfilePicture, so next sends the profile even when the name text is
     * unchanged.
     */
    private var profileImageChanged = false
    /**
     * Only ever set to true, in startMainActivity on Android N and later; once set it stays set.
     */
    private var isInMultiWindow = false

    /**
     * Cleared when the user completes the screen or the screen is bypassed. While it is true,
     * onPause and a denied mandatory permission write the screen preference back to true, so the
     * screen shows again next launch.
     */
    private var shouldShowMandatoryProfileActivity = true
    /**
     * Cleared once the never-ask-again dialog has been shown, which stops onResume from requesting
     * the mandatory permissions again.
     */
    private var shouldShowMandatoryPermissions = true

    /**
     * Stays null until the background load in setUserProfileInfo finishes, so anything that reads
     * it earlier sees null.
     */
    var profile: Profile? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        OLog.d(TAG, "Calling onCreate()....")
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_mandatory_profile)
        setSupportActionBar(findViewById(R.id.tool_bar))

        // When this flag is set, showImageWarning runs at the end of onCreate.
        val hasErrorImage = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("preference_profile_image_error", false)

        intent?.extras?.let {
            isAfterLogin = it.getBoolean("is_after_login")
        }

        supportActionBar?.apply {
            title = getString(R.string.menu_view_profile)
        }

        // Placeholder shown until the async profile load posts its result.
        profile_image.setImageResource(R.drawable.ic_contact_picture_holo_light)

        addRightCancelDrawable(first_field_edit)
        makeClearableEditText(first_field_edit, null, null)

        // The result is posted to the UI thread and runs after onCreate returns, so the watcher
        // added below is already attached. Its setText therefore sets the first button state.
        setUserProfileInfo()

        first_field_edit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val editTextName = first_field_edit.text.toString()
                // The text is trimmed, so a name of only spaces, for example "   ", still shows
                // the disabled button.
                if (editTextName.trim().isNotEmpty()) {
                    findViewById<Button>(R.id.btn_next_enabled).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_next_disable).visibility = View.GONE
                } else {
                    findViewById<Button>(R.id.btn_next_enabled).visibility = View.GONE
                    findViewById<Button>(R.id.btn_next_disable).visibility = View.VISIBLE
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        btn_next_enabled.setOnClickListener {
            val enteredName = first_field_edit.text.toString()
            // The untrimmed text is compared with the stored name. A stored "Ann" against typed
            // "Ann " counts as a change and saves "Ann". A null profile also passes this test, but
            // then it only logs.
            if (profile?.name != enteredName || profileImageChanged) {
                profile?.apply {
                    name = first_field_edit.text.toString().trim()
                }

                val profileViewModel: ProfileViewModel = ViewModelProvider(this).get(ProfileViewModel::class.java)
                profile?.apply { profileViewModel.sendProfile(this) } ?: OLog.d(TAG, "Profile is NULL.")
            }
            // This flag must be cleared before startMainActivity. That method writes the screen
            // preference false and then finishes, and the resulting onPause would write it back to
            // true while the flag is set.
            shouldShowMandatoryProfileActivity = false
            turnOnService()
            startMainActivity()

            // Runs after startMainActivity has called finish, because finish does not stop the
            // rest of this listener from executing.
            if (isAfterLogin) {
                //Run contact discovery after login.
                ContactDiscoveryManager.getInstance().runContactDiscovery()
            }
        }

        group_profile_image.setOnAllClickListener {
            showProfilePictureDialog()
        }

        if (hasErrorImage) {
            showImageWarning()
        }
    }

    /**
     * Fetches the profile on a background thread and then fills the name field and picture on the
     * UI thread.
     */
    private fun setUserProfileInfo() {
        doAsync {
            profile = ProfileUtils.getMyProfile(this@MandatoryProfileActivity)

            uiThread {
                first_field_edit.setText(profile?.name)
                setUserProfileImage(profile)
            }
        }
    }

    /**
     * With a stored picture, this loads it first as a bitmap into a throwaway target, and only on
     * success loads it again into profile_image. The timestamp signature and skipped memory cache
     * give each call a new cache key, so a replaced file is read fresh.
     */
    internal fun setUserProfileImage(profile: Profile?) {
        if (ProfileUtils.hasMyProfilePicture(this)) {
            val options = RequestOptions()
                    .signature(ObjectKey(System.currentTimeMillis()))
                    .error(R.drawable.ic_contact_picture_holo_light)

            Glide.with(this)
                    .asBitmap()
                    .load(profile?.getImagePath(this))
                    .skipMemoryCache(true)
                    .apply(options)
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onLoadCleared(@Nullable placeholder: Drawable?) {

                        }

                        override fun onResourceReady(
                                @NonNull resource: Bitmap,
                                @Nullable transition: Transition<in Bitmap>?
                        ) {
                            Glide.with(this@MandatoryProfileActivity)
                                    .load(profile?.getImagePath(this@MandatoryProfileActivity))
                                    .skipMemoryCache(true)
                                    .apply(options)
                                    .into(profile_image)
                        }
                    })
        } else {
            // Without a stored picture, ProfileUtils.loadImage renders the avatar from the
            // profile. When the profile is null, the placeholder is shown instead.
            var isValid = false
            profile?.let {

                // This copies the current, possibly unsaved, edit text into the profile's name.
                // Later name comparisons in the next-button listener therefore see that text.
                it.name = first_field_edit.text.toString()
                ProfileUtils.loadImage(it, profile_image, ProfileUtils.AvatarSize.PROFILE)
                isValid = true
            }
            if (!isValid) {
                profile_image.setImageResource(R.drawable.ic_contact_picture_holo_light)
            }
        }
    }

    /**
     * The dialog offers camera, gallery and remove. The remove entry is hidden when no picture is
     * stored.
     */
    private fun showProfilePictureDialog() {
        val layout = LayoutInflater.from(this).inflate(R.layout.dialog_profile_photo, null)

        layout.findViewById<View>(R.id.remove_photo).visibility =
                if (!ProfileUtils.hasMyProfilePicture(this)) View.GONE else View.VISIBLE

        val dialog = AlertDialog.Builder(this)
                .setView(layout)
                .show()

        layout.findViewById<View>(R.id.take_photo).setOnClickListener {
            // The dialog is cancelled straight away, whether or not a permission prompt appears.
            getImagePermission(RC_PROFILE_FROM_CAMERA) { getProfilePictureFromCamera() }
            dialog.cancel()
        }

        layout.findViewById<View>(R.id.choose_photo).setOnClickListener {
            getImagePermission(RC_PROFILE_FROM_GALLERY) { getProfilePictureFromGallery() }
            dialog.cancel()
        }

        layout.findViewById<View>(R.id.remove_photo).setOnClickListener {
            removeProfilePicture()
            dialog.cancel()
        }

        // Lets D-pad center and Enter trigger the same click handlers as a touch on each entry.
        layout.findViewById<View>(R.id.take_photo).setOnKeyListener { v, _, event ->
            return@setOnKeyListener keyListenerToClick(v,event)
        }
        layout.findViewById<View>(R.id.choose_photo).setOnKeyListener { v, _, event ->
            return@setOnKeyListener keyListenerToClick(v,event)
        }
        layout.findViewById<View>(R.id.remove_photo).setOnKeyListener { v, _, event ->
            return@setOnKeyListener keyListenerToClick(v,event)
        }

    }

    /**
     * Only RC_PROFILE_FROM_CAMERA maps to a permission. Any other type, including the gallery
     * code, gives an empty list, so callPicture runs at once. When a request is made, the type is
     * reused as its request code.
     */
    private fun getImagePermission(type: Int, callPicture: () -> Unit) {
        val neededPermissions: List<String> = when (type) {
            RC_PROFILE_FROM_CAMERA -> listOf(Manifest.permission.CAMERA)
            else -> {
                OLog.d(TAG, "Invalid type")
                emptyList()
            }
        }

        val deniedPermissions =
                neededPermissions.filter {
                    ActivityCompat.checkSelfPermission(this, it) !=
                            PackageManager.PERMISSION_GRANTED
                }

        if (deniedPermissions.isEmpty()) {
            callPicture()
        } else {
            ActivityCompat.requestPermissions(this, deniedPermissions.toTypedArray(), type)
        }
    }

    private fun getProfilePictureFromCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // When no activity can handle image capture, a toast is shown instead of launching.
        if (takePictureIntent.resolveActivity(packageManager) != null) {

            // The camera app writes into this temp file through the URI passed as EXTRA_OUTPUT.
            // The grant flags give it access to that URI.
            val profileImageTempFile = ImageUtils.getProfileImageTempFile(this)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    ImageUtils.getUriFromFile(this@MandatoryProfileActivity, profileImageTempFile))
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            startActivityForResult(takePictureIntent, RC_PROFILE_FROM_CAMERA)
        } else {
            Toast.makeText(this, R.string.no_camera_app_available_error, Toast.LENGTH_SHORT).show()
            OLog.e(TAG, "Camera app is not available")
        }
    }

    private fun getProfilePictureFromGallery() {
        val takePictureIntent = Intent(Intent.ACTION_GET_CONTENT)
        val mediaDir = applicationContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        takePictureIntent.setDataAndType(Uri.parse(mediaDir?.path), "image/*")
        takePictureIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        startActivityForResult(takePictureIntent, RC_PROFILE_FROM_GALLERY)
    }

    /**
     * Refreshing after removal also marks the image as changed, so next sends the profile.
     */
    private fun removeProfilePicture() {
        ProfileUtils.removeMyProfilePicture(this)
        onUpdateProfilePicture()
    }

    /**
     * This uses the same two-step Glide load as setUserProfileImage. The first request reads the
     * path from a freshly fetched profile and the second from the cached profile field.
     */
    private fun onUpdateProfilePicture() {
        profileImageChanged = true

        if (ProfileUtils.hasMyProfilePicture(this)) {
            val options = RequestOptions()
                    .signature(ObjectKey(System.currentTimeMillis()))
                    .error(R.drawable.ic_contact_picture_holo_light)

            Glide.with(this)
                    .asBitmap()
                    .load(ProfileUtils.getMyProfile().getImagePath(this))
                    .skipMemoryCache(true)
                    .apply(options)
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onLoadCleared(@Nullable placeholder: Drawable?) {

                        }

                        override fun onResourceReady(
                                @NonNull resource: Bitmap,
                                @Nullable transition: Transition<in Bitmap>?
                        ) {
                            Glide.with(this@MandatoryProfileActivity)
                                    .load(profile?.getImagePath(this@MandatoryProfileActivity))
                                    .skipMemoryCache(true)
                                    .apply(options)
                                    .into(profile_image)
                        }
                    })
        } else {
            // The elvis branch shows the placeholder when profile is null.
            profile?.let {
                it.name = first_field_edit.text.toString()
                ProfileUtils.loadImage(it, profile_image, ProfileUtils.AvatarSize.PROFILE)

            } ?: let {
                profile_image.setImageResource(R.drawable.ic_contact_picture_holo_light)
            }
        }
    }

    /**
     * Only RESULT_OK is handled, so a cancelled camera, picker or preview leaves the picture as it
     * was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                RC_PROFILE_FROM_CAMERA -> {

                    // The camera result is located by the path in
                    // "preference_last_profile_picture_file_path", not by the returned intent. If
                    // that path is absent, the method returns silently.
                    val path = PreferenceManager.getDefaultSharedPreferences(this)
                            .getString("preference_last_profile_picture_file_path", null)

                    val uri = path?.let { ImageUtils.getUriFromFile(this, File(it)) } ?: return
                    startPreviewPicture(uri, SOURCE_CAMERA)
                }

                RC_PROFILE_FROM_GALLERY -> {
                    // A picker result with no data URI is dropped without a message.
                    val source = data?.data ?: return
                    startPreviewPicture(source, SOURCE_GALLERY)
                }

                RC_PROFILE_PREVIEW -> {
                    onUpdateProfilePicture()
                }
            }
        }
    }

    /**
     * Sends the image URI as a string, together with the source tag and this screen's origin class
     * name. The preview's result comes back as RC_PROFILE_PREVIEW.
     */
    private fun startPreviewPicture(imageUri: Uri, source: String) {
        val intent = Intent()
        intent.setClass(this, ImagePreviewActivity::class.java)
        intent.putExtra(EXTRA_IMAGE_URI, imageUri.toString())
        intent.putExtra(EXTRA_IMAGE_SOURCE, source)
        intent.putExtra(EXTRA_ORIGIN_CLASS, ImagePreviewActivity.OriginClass.MandatoryProfile.name)
        startActivityForResult(intent, RC_PROFILE_PREVIEW)
    }


    /**
     * Returns true without inflating anything, so the options menu has no items.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    /**
     * Reports every item selection as handled and takes no action.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return true
    }

    /**
     * Only the first ACTION_DOWN of Enter or D-pad center clicks the view. A held key with
     * repeatCount 1, and every ACTION_UP, return false.
     */
    private fun keyListenerToClick(view: View, keyEvent: KeyEvent): Boolean {
        if (keyEvent.action == KeyEvent.ACTION_DOWN && keyEvent.repeatCount == 0) {
            return when (keyEvent.keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    view.performClick()
                    true
                }
                else -> false
            }
        }
        return false
    }

    /**
     * Writes true only when the stored value is false. An absent key already reads as true through
     * the default and stays absent.
     */
    private fun turnOnService() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        if (!sharedPreferences.getBoolean("service_enabled", true)) {
            sharedPreferences.edit().putBoolean("service_enabled", true).apply()
        }
    }

    /**
     * The positive button opens this app's system details page so permissions can be granted
     * there. Cancel closes the screen.
     */
    private fun showMandatoryPermissionsDialog() {
        val dialogBuilder = PermissionManager.getPermissionDeniedDialog(this, R.string.permission_denied_message_min)
        dialogBuilder.setPositiveButton(R.string.permission_denied_go_to_settings) { _, _ ->
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            val uri = Uri.parse("package:" + application.packageName)
            intent.data = uri
            startActivity(intent)
        }
        dialogBuilder.setNegativeButton(R.string.cancel_label) { _, _ ->
            finish()
        }
        dialogBuilder.create().show()
    }

    /**
     * An empty grantResults array is ignored. Every result must be granted for the granted branch;
     * otherwise the denial handling for that request code runs.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (grantResults.isNotEmpty()) {

            if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {

                when (requestCode) {

                    RC_MANDATORY_PERMISSIONS -> {
                        OLog.v(TAG, "Mandatory permissions has now been granted.")
                    }

                    RC_PROFILE_FROM_CAMERA -> {
                        OLog.v(TAG, "All permissions to access camera has now been granted.")
                        getProfilePictureFromCamera()
                    }

                    // This is reached only if a request was made with the gallery code, which
                    // getImagePermission never does because that code yields no permissions.
                    RC_PROFILE_FROM_GALLERY -> {
                        OLog.v(TAG, "Storage permission has now been granted.")
                        getProfilePictureFromGallery()
                    }
                }
            } else {
                when (requestCode) {
                    RC_MANDATORY_PERMISSIONS -> {
                        // After "never ask again", the settings dialog is shown and onResume stops
                        // requesting. Otherwise the screen is marked to show next launch, if not
                        // yet completed, and closes.
                        if (PermissionManager.isMandatoryNeverAskAgainChecked(this)) {
                            showMandatoryPermissionsDialog()
                            shouldShowMandatoryPermissions = false
                        } else {
                            if (shouldShowMandatoryProfileActivity) {
                                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
                                sharedPreferences.edit().putBoolean("preference_mandatory_profile_screen", true).apply()
                            }
                            finish()
                        }
                    }

                    // A camera denial only shows a warning when it is permanent. A gallery denial
                    // has no branch.
                    RC_PROFILE_FROM_CAMERA -> {
                        if (PermissionManager.isCameraNeverAskAgainCheck(this)) {
                            PermissionManager.showCameraWarning(this)
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        OLog.d(TAG, "Calling onResume() ....")

        //First time asking permission if not enabled
        if (!PermissionManager.hasMandatoryPermissions(this)) {
            if (shouldShowMandatoryPermissions) {
                PermissionManager.hasMandatoryPermissions(
                        this,
                        RC_MANDATORY_PERMISSIONS
                )
            }
        }

        //Bypass showing mandatory profile activity, if user already went through the main screen.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // The default true means that on a first run, with no stored value, the screen is shown.
        val isMandatoryProfileActivityFirstTime: Boolean = sharedPreferences
                .getBoolean("preference_mandatory_profile_screen", true)

        //Show contacts in main tab when the app was not closed.
        sharedPreferences.edit().putBoolean("preference_show_contacts", true).apply()

        // The screen is bypassed. The flag is cleared first so the onPause caused by finish does
        // not set the preference back to true.
        if (!isMandatoryProfileActivityFirstTime) {
            shouldShowMandatoryProfileActivity = false
            Intent(this, MainActivity::class.java).also {
                it.flags = 0
                startActivity(it)
            }
            finish()
        }

        // The super call comes last, after any redirect and finish.
        super.onResume()
    }

    override fun onPause() {
        OLog.d(TAG, "Calling onPause()....")
        // Leaving before completion, while permissions are still being asked for, keeps the screen
        // due on the next launch.
        if (shouldShowMandatoryProfileActivity) {
            if (shouldShowMandatoryPermissions) {
                //Show mandatory profile screen again if permissions were not accepted.
                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
                sharedPreferences.edit().putBoolean("preference_mandatory_profile_screen", true).apply()
            }
        }
        super.onPause()
    }

    private fun startMainActivity() {
        OLog.d(TAG, "Calling startMainActivity()....")
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // The screen is marked as done, contacts are shown only when coming from login, and login
        // is recorded as complete. Each value is written through its own edit.
        sharedPreferences.edit().putBoolean("preference_mandatory_profile_screen", false).apply()
        sharedPreferences.edit().putBoolean("preference_show_contacts", isAfterLogin).apply()
        sharedPreferences.edit().putBoolean("preference_is_login_completed", true).apply()


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (isInMultiWindowMode) {
                isInMultiWindow = isInMultiWindowMode
            }
        }

        // Outside multi-window mode, MainActivity starts with no flags on the current task.
        if (!isInMultiWindow) {
            Intent(this, MainActivity::class.java).also {
                it.flags = 0
                startActivity(it)
            }
        } else {
            // Starts MainActivity as a new task with the task cleared. The options bundle carries
            // the given window-mode keys.
            Intent(this, MainActivity::class.java).also {                                       //Set flags to start multi window
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                val bundle = ActivityOptionsCompat.makeBasic().toBundle()
                bundle?.putInt("android.activity.windowingMode", 3)
                //Activity's launch next to current activity
                bundle?.putInt("android:activity.splitScreenCreateMode", 0)
                startActivity(it, bundle)
            }
        }
        // This screen closes on either path.
        finish()
    }

    /**
     * This is an information-only dialog whose OK button just dismisses it. The error preference
     * is left as it is.
     */
    private fun showImageWarning() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.profile_photo_error_title_dialog))
        builder.setMessage(resources.getString(R.string.profile_photo_error_description_dialog))
        builder.setPositiveButton(R.string.ok_label) { _, _ -> }
        builder.show()
    }

}
