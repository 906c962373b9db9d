/*
 * Robolectric tests of UrlUtils and NetworkUtils. The URL test switches
 * `AccountOverrides.environment` between environments and stores server overrides in the default
 * preferences, then checks which URL each getter returns. The network tests set transports on the
 * shadowed ConnectivityManager's active network and the airplane mode flag in Settings.Global. The
 * internet check is pointed at a local StubServer through the TEST_CONNECTION_URL preference. The
 * environment is static state, so it is reset after every test.
 */
package com.motorola.ptt.util

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import androidx.preference.PreferenceManager
import com.motorola.ptt.R
import com.motorola.ptt.accounts.AccountOverrides
import com.motorola.ptt.firebase.RemoteConfigEntries
import com.motorola.ptt.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ConnectivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @After
    fun resetEnvironment() {
        // The environment outlives the test, so later tests would otherwise start in whatever
        // environment this one left.
        AccountOverrides.environment = AccountOverrides.Env.DEFAULT
    }

    @Test
    fun eachUrlFollowsTheEnvironmentAndTheStoredOverride() {
        // With no override stored, DEFAULT yields the production content server.
        assertEquals(app.getString(R.string.default_prod_content_server), UrlUtils.getContentUrl(app))
        AccountOverrides.environment = AccountOverrides.Env.STAGING
        assertEquals(app.getString(R.string.default_stag_metrics_server), UrlUtils.getMetricsServerUrl(app))
        assertEquals(app.getString(R.string.default_stag_portal_url), UrlUtils.getTrackLocationBaseUrl(app))
        prefs.edit().putString("preference_metrics_server_address", "http://127.0.0.1:1/")
            .putString("preference_trade_server_address", "http://127.0.0.1:2/").apply()
        // A stored override wins over the staging default. The trade server preference feeds
        // getPointOfSaleUrl.
        assertEquals("http://127.0.0.1:1/", UrlUtils.getMetricsServerUrl(app))
        assertEquals("http://127.0.0.1:2/", UrlUtils.getPointOfSaleUrl(app))
        AccountOverrides.environment = AccountOverrides.Env.DEVELOPMENT
        assertEquals(app.getString(R.string.default_dev_jwt_server), UrlUtils.getAuthServerUrl(app))
        // In DEVELOPMENT, getPointOfSaleUrl returns its fixed development URL even though the
        // trade override is still stored.
        assertEquals("http://203.0.113.10:8080", UrlUtils.getPointOfSaleUrl(app))
    }

    @Test
    fun networkTypeAndAirplaneMode() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Gives the active network the WIFI transport only.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        assertTrue(NetworkUtils.isNetworkConnected(app))
        assertTrue(NetworkUtils.isNetworkConnected(app, ConnectivityManager.TYPE_WIFI))
        // Only WIFI is present, so asking for TYPE_MOBILE fails.
        assertFalse(NetworkUtils.isNetworkConnected(app, ConnectivityManager.TYPE_MOBILE))
        assertEquals(ConnectivityManager.TYPE_WIFI, NetworkUtils.getActiveNetworkType(app))
        // Capabilities with no transport count as not connected.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        assertFalse(NetworkUtils.isNetworkConnected(app))

        assertFalse(NetworkUtils.isAirplaneModeOn(app))
        // 1 turns airplane mode on.
        Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1)
        assertTrue(NetworkUtils.isAirplaneModeOn(app))
    }

    @Test
    fun internetCheckAsksTheTestConnectionUrl() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        // The stub answers only /ping, with 200.
        val server = StubServer().apply { handle("/ping") { StubServer.reply(it, 200, "") } }.start()
        prefs.edit().putString(RemoteConfigEntries.TEST_CONNECTION_URL, server.url + "ping").apply()
        assertTrue(NetworkUtils.isInternetConnected())
        prefs.edit().putString(RemoteConfigEntries.TEST_CONNECTION_URL, server.url + "missing").apply()
        // A path the stub does not handle makes the check fail.
        assertFalse(NetworkUtils.hasInternetConnection())
        server.stop()
        prefs.edit().putString(RemoteConfigEntries.TEST_CONNECTION_URL, server.url + "ping").apply()
        // Once the server is stopped, even /ping fails.
        assertFalse(NetworkUtils.hasInternetConnection())
    }
}
