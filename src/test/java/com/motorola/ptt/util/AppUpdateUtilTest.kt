/*
 * Robolectric tests of the in-app update prompt that MainActivity shows. The app's
 * AppUpdateManagerFactory.create returns the FakeAppUpdateManager held here as `playStore`, so the
 * test plays the store's side: offering, accepting, downloading, failing and installing. After
 * each step it idles the main looper and checks which of the app's dialogs are showing. An account
 * is created before each test because MainActivity runs the check only when signed in.
 */
package com.motorola.ptt.util

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.motorola.ptt.MainActivity
import com.motorola.ptt.R
import com.motorola.ptt.stubs.ShadowAppUpdateManagerFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppUpdateUtilTest {

    /**
     * This is the same instance the app receives from create, because the shadow caches one
     * manager per run.
     */
    private val playStore = ShadowAppUpdateManagerFactory.playStore(RuntimeEnvironment.getApplication())

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // the main screen, which runs the check, shows only with an account
    @Before
    fun signIn() {
        com.motorola.ptt.accounts.AccountHelper.newAccount(RuntimeEnvironment.getApplication(), "ann@example.com", "secret")
    }

    /**
     * getShownDialogs also returns dialogs that have since closed, so only those still showing are
     * kept.
     */
    private fun shown(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    private fun text(dialog: Dialog, id: Int) = dialog.findViewById<TextView>(id).text.toString()

    @Test
    fun offeredUpdateIsPromptedDownloadedWithProgressAndInstalled() {
        playStore.setUpdateAvailable(2)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        val prompt = shown().single()
        assertEquals("Update available", text(prompt, R.id.text_view_title))
        // The prompt has no decline button.
        assertEquals(View.GONE, prompt.findViewById<View>(R.id.btn_negative).visibility)
        prompt.findViewById<View>(R.id.btn_positive).performClick()
        idle()
        assertFalse(prompt.isShowing)
        // True once the app has started the update flow with the fake.
        assertTrue(playStore.isConfirmationDialogVisible)

        playStore.userAcceptsUpdate()
        playStore.downloadStarts()
        // After two DOWNLOADING updates, single() still requires exactly one progress dialog.
        playStore.downloadStarts()
        idle()
        val progress = shown().single()
        assertEquals("Downloading the update…", text(progress, R.id.text_view_description))

        playStore.downloadCompletes()
        idle()
        val install = shown().single()
        assertEquals("Update downloaded", text(install, R.id.text_view_title))
        install.findViewById<View>(R.id.btn_positive).performClick()
        idle()
        // The fake shows its install screen once the app completes the update.
        assertTrue(playStore.isInstallSplashScreenVisible)
        assertEquals("Installing the update…", text(shown().single(), R.id.text_view_description))

        playStore.installCompletes()
        idle()
        // A finished install leaves no dialog showing.
        assertTrue(shown().isEmpty())
    }

    @Test
    fun nothingAppearsWithoutAnUpdate() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        // Null means no dialog was ever created, not just that none is showing.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun failedDownloadClosesTheProgress() {
        playStore.setUpdateAvailable(2)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        shown().single().findViewById<View>(R.id.btn_positive).performClick()
        playStore.userAcceptsUpdate()
        playStore.downloadStarts()
        idle()
        assertEquals(1, shown().size)
        playStore.downloadFails()
        idle()
        // A failed download closes the progress dialog and opens nothing in its place.
        assertTrue(shown().isEmpty())
    }
}
