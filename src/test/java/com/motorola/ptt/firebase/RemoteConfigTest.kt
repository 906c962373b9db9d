/*
 * Checks that the remote-config defaults bundled as an XML resource take effect with no network
 * and reach every reader. The readers are the repository's getters, MainApp's static accessors
 * and, once RemoteConfigEntries copies the values over, the default shared preferences. The
 * defaults are set asynchronously, so the test waits for that task before reading anything.
 */
package com.motorola.ptt.firebase

import androidx.preference.PreferenceManager
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {

    @Test
    fun defaultsApplyOfflineAndReachThePreferences() {
        val app = RuntimeEnvironment.getApplication() as MainApp
        val repository = app.remoteConfig
        val defaults = repository.instance.setDefaultsAsync(R.xml.remote_config_defaults)
        val end = System.currentTimeMillis() + 10_000
        // Polls the task every 10 ms for at most 10 seconds. A timeout just ends the loop, so the
        // assertions below fail if the defaults never landed.
        while (!defaults.isComplete && System.currentTimeMillis() < end) Thread.sleep(10)
        assertEquals("http://connection-test.example/ping", repository.testConnectionUrl)
        assertEquals("http://connection-test.example/ping", MainApp.getTestConnectionUrl())
        assertFalse(repository.hasBackupFeature)

        // Copying happens only on this call, so the preference reads after it depend on the
        // defaults already being applied above.
        RemoteConfigEntries(app, repository).setupRemoteConfigEntries()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        assertEquals("trial.example", prefs.getString(RemoteConfigEntries.CREATE_ACCOUNT_URL, null))
        assertEquals("{\"keycodes\":[208,286,280]}", prefs.getString(RemoteConfigEntries.CYRUS, null))
        assertEquals(true, prefs.getBoolean(RemoteConfigEntries.METRICS_ENABLED, false))
        assertFalse(MainApp.hasCreateAccount())
    }
}
