/*
 * Robolectric tests of MandatoryProfileActivity, the profile screen shown after login, and of
 * MigrationHandler. A local ProfileServer receives profiles keyed by the dispatch id set in setUp.
 * The same id names the migrated picture file. The tests check that Next is enabled only for a
 * real name, what Next sends and stores, and that the screen is skipped once done. They also cover
 * the camera, preview and remove flow for the picture and the two ways of refusing RECORD_AUDIO.
 * `preference_mandatory_profile_screen` decides whether the screen shows: Next clears it, and a
 * plain refusal sets it again.
 */
package com.motorola.ptt.view.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.accounts.AccountHelper
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.stubs.ProfileServer
import com.motorola.ptt.util.MigrationHandler
import com.motorola.ptt.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MandatoryProfileActivityTest {
    private val app = RuntimeEnvironment.getApplication() as MainApp
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private lateinit var server: ProfileServer

    @Before
    fun setUp() {
        // start returns the base server type, so it is cast back.
        server = ProfileServer().start() as ProfileServer
        prefs.edit().putString("preference_public_profile_server_address", server.url).apply()
        // ProfileServer keys received profiles by this id, and migration names the picture after
        // it.
        app.ipDispatch.setDispatchId("55*100*7")
        // With RECORD_AUDIO granted, launching does not take the refusal path that
        // refusedMandatoryPermissions tests.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun tearDown() = server.stop()

    private fun launch(): MandatoryProfileActivity {
        val activity = Robolectric.buildActivity(MandatoryProfileActivity::class.java,
            Intent(app, MandatoryProfileActivity::class.java).putExtra("is_after_login", true)).setup().get()
        // The profile loads asynchronously, so the screen is ready only once it is set.
        waitFor { activity.profile != null }
        return activity
    }

    private fun typeAndNext(activity: Activity, name: String) {
        activity.findViewById<EditText>(R.id.first_field_edit).setText(name)
        activity.findViewById<Button>(R.id.btn_next_enabled).performClick()
    }

    @Test
    fun nextIsEnabledOnlyForANonBlankName() {
        val activity = launch()
        val name = activity.findViewById<EditText>(R.id.first_field_edit)
        // Whitespace-only and empty names disable Next, and "Ann" enables it. The two buttons swap
        // visibility, and the text is the failure message.
        for ((text, enabled) in listOf("   " to false, "Ann" to true, "" to false)) {
            name.setText(text)
            assertEquals(text, enabled, activity.findViewById<View>(R.id.btn_next_enabled).visibility == View.VISIBLE)
            assertEquals(text, !enabled, activity.findViewById<View>(R.id.btn_next_disable).visibility == View.VISIBLE)
        }
    }

    @Test
    fun nextSendsEachNameWithAndWithoutPictureAndOpensTheMainScreen() {
        // Starting with false lets the final check show that Next turns the service on.
        prefs.edit().putBoolean("service_enabled", false).apply()
        val first = launch()
        typeAndNext(first, " Ann ")
        // " Ann " arrives trimmed to "Ann".
        waitFor { server.profiles["55*100*7"]?.get("name")?.asString == "Ann" }
        assertFalse(server.profiles["55*100*7"]!!.has("image"))
        assertEquals(MainActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
        assertTrue(first.isFinishing)
        assertFalse(prefs.getBoolean("preference_mandatory_profile_screen", true))
        assertTrue(prefs.getBoolean("preference_is_login_completed", false))
        assertTrue(prefs.getBoolean("preference_show_contacts", false))
        assertTrue(prefs.getBoolean("service_enabled", false))

        prefs.edit().putBoolean("preference_mandatory_profile_screen", true).apply()
        // Writes a picture of bytes 1, 2, 3 at my profile's image path, so the second Next sends
        // it.
        File(ProfileUtils.getMyProfile().getImagePath(app)).writeBytes(byteArrayOf(1, 2, 3))
        val second = launch()
        // The second launch fills the field with the stored name.
        waitFor { second.findViewById<EditText>(R.id.first_field_edit).text.toString() == "Ann" }
        typeAndNext(second, "Bob")
        waitFor { server.profiles["55*100*7"]?.get("name")?.asString == "Bob" }
        // Bytes 1, 2, 3 are sent in Base64 as "AQID".
        assertEquals("AQID", server.profiles["55*100*7"]!!.get("image").asString)
        // One post per Next.
        assertEquals(2, server.received.size)
    }

    @Test
    fun comingBackAfterNextGoesStraightToTheMainScreenEveryTime() {
        // With the flag false, the screen forwards to MainActivity and finishes at once. The loop
        // shows this holds on a second launch too.
        prefs.edit().putBoolean("preference_mandatory_profile_screen", false).apply()
        repeat(2) {
            val controller = Robolectric.buildActivity(MandatoryProfileActivity::class.java).setup()
            assertEquals(MainActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
            assertTrue(controller.get().isFinishing)
            controller.pause().stop().destroy()
            assertFalse(prefs.getBoolean("preference_mandatory_profile_screen", true))
        }
    }

    @Test
    fun cameraPictureGoesThroughThePreviewAndRemoveShowsThePlaceholder() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Makes the capture intent resolve to a camera activity, so the camera option can launch
        // it.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        val activity = launch()
        activity.findViewById<View>(R.id.profile_image_camera).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.take_photo).performClick()
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // The activity stores the path it hands the camera, and the test writes the camera's
        // picture there.
        val taken = File(prefs.getString("preference_last_profile_picture_file_path", null)!!)
        taken.writeBytes(byteArrayOf(9, 9))
        // A successful capture opens the preview, tagged with the source and the origin screen.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null)
        val preview = shadowOf(activity).nextStartedActivityForResult
        assertEquals("CAMERA", preview.intent.getStringExtra("EXTRA_IMAGE_SOURCE"))
        assertEquals("MandatoryProfile", preview.intent.getStringExtra("EXTRA_ORIGIN_CLASS"))

        // The preview screen saves the picture as mine on confirm.
        val previewActivity = Robolectric.buildActivity(ImagePreviewActivity::class.java, preview.intent).setup().get()
        previewActivity.findViewById<Button>(R.id.btn_confirm).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(previewActivity).resultCode)
        assertTrue(ProfileUtils.hasMyProfilePicture(app))

        shadowOf(activity).receiveResult(preview.intent, Activity.RESULT_OK, null)
        // With a picture saved, the picture dialog shows the remove option, and remove deletes the
        // picture.
        activity.findViewById<View>(R.id.profile_image).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.remove_photo).visibility)
        dialog.findViewById<View>(R.id.remove_photo).performClick()
        assertFalse(ProfileUtils.hasMyProfilePicture(app))
    }

    @Test
    fun refusedMandatoryPermissions() {
        // Never ask again: the dialog offers the app settings.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = launch()
        // Calls the result directly as a denial. shouldShowRequestPermissionRationale is still
        // false, so the dialog offers the app settings.
        activity.onRequestPermissionsResult(100, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Clears activities started earlier, so the next started one is the settings screen.
        shadowOf(activity).clearNextStartedActivities()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // A plain refusal marks the screen to show again and closes it.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        val second = launch()
        // Set to false just before the refusal, so the check below shows the refusal sets it back
        // to true.
        prefs.edit().putBoolean("preference_mandatory_profile_screen", false).apply()
        second.onRequestPermissionsResult(100, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(second.isFinishing)
        assertTrue(prefs.getBoolean("preference_mandatory_profile_screen", false))
        // The next launch opens the profile screen again.
        AccountHelper.newAccount(app, "ann@example.com", "secret")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(MandatoryProfileActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun upgradeStepsFollowTheStoredVersion() {
        // Install and update times differ, so the package reads as updated since its first
        // install.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply { firstInstallTime = 1; lastUpdateTime = 2 }
        val dir = ProfileUtils.getProfilesDirectoryPath(app)
        // me.jpg is the old picture name, which the migration renames after the dispatch id.
        File(dir + "me.jpg").writeBytes(byteArrayOf(4))
        // Version 0 makes every upgrade step apply.
        prefs.edit().putString("preference_my_profile_name", "Eve").putInt("VERSION_CODE_INSTALLED", 0).apply()
        MigrationHandler.execute()
        assertTrue(File(dir + "55*100*7.jpg").exists())
        assertFalse(File(dir + "me.jpg").exists())
        assertFalse(prefs.getBoolean("preference_new_terms_and_condition", true))
        assertNotNull(prefs.all["preference_last_restart_timestamp"])
        assertEquals(469762056, prefs.getInt("VERSION_CODE_INSTALLED", 0))
        // The stored name "Eve" is sent to the server under the dispatch id.
        waitFor { server.profiles["55*100*7"]?.get("name")?.asString == "Eve" }

        // From a version past the picture and terms steps only the restart time is written.
        prefs.edit().clear().putInt("VERSION_CODE_INSTALLED", 410000000).apply()
        File(dir + "me.jpg").writeBytes(byteArrayOf(4))
        MigrationHandler.execute()
        // The rename step is skipped, so the old picture stays.
        assertTrue(File(dir + "me.jpg").exists())
        assertFalse(prefs.contains("preference_new_terms_and_condition"))
        assertTrue(prefs.contains("preference_last_restart_timestamp"))
    }
}
