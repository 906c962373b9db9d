/*
 * Holds process-wide state: a static handle to the Application, flags and settings in the default
 * shared preferences, the lazily built dispatch stack and the binder of PttService, which onCreate
 * binds to last. Every companion helper reads the preferences through the lateinit instance, so
 * none may run before onCreate. hasCreateAccount parses its remote setting as a JSON object (the
 * constructor throws JSONException on anything else) and is true only when its
 * create_account_option array holds Build.DEVICE in any letter case, so a missing array gives
 * false.
 */
package com.motorola.ptt

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.google.firebase.FirebaseApp
import com.motorola.ptt.accounts.OmegaAccountActivator
import com.motorola.ptt.firebase.FirebaseRemoteConfigRepository
import com.motorola.ptt.firebase.RemoteConfigEntries
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone
import com.motorola.ptt.notification.event.EventNotificationManager
import com.motorola.ptt.notification.service.ServiceNotificationManager
import com.motorola.ptt.tracklocation.TrackLocationManager
import com.motorola.ptt.util.MigrationHandler
import com.motorola.ptt.util.NetworkUtils
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicReference

class MainApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set first: getInstance() and prefs() read this lateinit, and reading it before
        // assignment throws UninitializedPropertyAccessException.
        instance = this
        sManifestPackage = packageName
        MigrationHandler.execute()
        FirebaseApp.initializeApp(this) // as FirebaseInitProvider does, where the host runs providers first
        // Built after initializeApp; the remote-setting getters fall back to it through the
        // lateinit remoteConfig, so they too need onCreate to have run.
        remoteConfig = FirebaseRemoteConfigRepository()
        EventNotificationManager.createChannels(this)
        // BIND_AUTO_CREATE creates PttService if it isn't running; the binder arrives later
        // through onServiceConnected on the main thread, so mainServiceBinder is null until then.
        bindMainService()
    }

    /**
     * Built on first access and then shared; PttService and its binder reach the stack only
     * through this property.
     */
    val ipDispatch: Dispatch by lazy { IdenDispatchPhone(this) }

    // The main service (PttService) and its binder, held while the app is bound to it. A Java
    // reference keeps the getter's type a platform type, as its callers use it.
    private val mainServiceRef = AtomicReference<PttService.PttServiceBinder>()

    val mainServiceBinder get() = mainServiceRef.get()

    private fun bindMainService() {
        bindService(Intent(this, PttService::class.java), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                // as? gives null for a binder that isn't a PttServiceBinder, and then the
                // notification and tracking steps below are skipped.
                mainServiceRef.set(service as? PttService.PttServiceBinder)
                // The bound service shows its status and may track
                if (mainServiceRef.get() != null) {
                    ServiceNotificationManager.updateNotification()
                    TrackLocationManager.setServiceStatusEnabled(this@MainApp, true)
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                // Only the reference is cleared; the tracking status set on connect is turned off
                // in PttService.onDestroy, not here.
                mainServiceRef.set(null)
            }
        }, Context.BIND_AUTO_CREATE)
    }

    // Account and dispatch (sign-in)

    /** Set only for Omega-provisioned clients, which activate their account after sign-in. */
    @JvmField
    var mOmegaAccountActivator: OmegaAccountActivator? = null

    /**
     * Picks the technology attach() uses: true selects OMICRON, false or unset IDEN.
     */
    val isClientOmicronProvisioned: Boolean
        get() = prefs().getBoolean("preference_client_omicron_provisioned", false)

    fun setClientOmicronProvisioned(provisioned: Boolean) {
        prefs().edit().putBoolean("preference_client_omicron_provisioned", provisioned).apply()
    }

    /** Connects to the dispatch network with the signed-in account. */
    fun attach() = ipDispatch.attach(
        if (isClientOmicronProvisioned) Dispatch.Technology.OMICRON.value else Dispatch.Technology.IDEN.value)

    fun detach() = ipDispatch.detach()

    fun saveLoginAttemptState(state: Int) {
        prefs().edit().putInt("preference_login_attempt_status", state).apply()
    }

    /**
     * The new value is read with default true, so removing the key attaches; any other key, or a
     * null one, is ignored.
     */
    private val serviceEnabledListener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        if (key == "service_enabled") if (prefs.getBoolean(key, true)) attach() else detach()
    }

    /** While enabled, turning the service setting on or off attaches or detaches the dispatch stack. */
    fun enableServiceEnabledListener(enable: Boolean) {
        // Unregistering first keeps repeated enable(true) calls to one registration, and
        // enable(false) only removes it. SharedPreferences holds listeners weakly, so this field's
        // strong reference is what keeps the listener alive.
        prefs().unregisterOnSharedPreferenceChangeListener(serviceEnabledListener)
        if (enable) prefs().registerOnSharedPreferenceChangeListener(serviceEnabledListener)
    }

    // Connectivity and remote settings
    lateinit var remoteConfig: FirebaseRemoteConfigRepository

    /**
     * Asked afresh on every read; nothing is cached.
     */
    val isNetworkAvailable: Boolean
        get() = NetworkUtils.isNetworkConnected(this)

    companion object {
        private lateinit var instance: MainApp

        @JvmStatic
        fun getInstance(): MainApp = instance

        // Sign-in
        @JvmField
        var sManifestPackage: String = ""

        private fun prefs() = PreferenceManager.getDefaultSharedPreferences(instance)

        @JvmStatic
        fun areFeaturesLoaded(): Boolean = prefs().getBoolean("preference_features_loaded", false)

        /** In simple login mode a forgotten password is set again in the app, not on the web page. */
        @JvmStatic
        fun isSimpleLoginModeOn(): Boolean = prefs().getBoolean("preference_simple_login_mode", false)

        /** Migration from the previous app: 0 none, 5 signed in during the migration, 6 failed or cancelled. */
        @JvmStatic
        fun setMigrationStatus(status: Int) {
            prefs().edit().putInt("preference_migration_status", status).apply()
        }

        // True for any stored status, 5 and 6 included; only 0 or no value gives false.
        @JvmStatic
        fun isMigrationConsidered(): Boolean = prefs().getInt("preference_migration_status", 0) != 0

        // Everything but 0, 5 and 6 counts as in progress: 5 gives false, while an unlisted status
        // such as 3 gives true.
        @JvmStatic
        fun migrationInProgress(): Boolean = prefs().getInt("preference_migration_status", 0) !in listOf(0, 5, 6)

        @JvmStatic
        fun showConnectivityErrorDialog(context: Context?) =
            showErrorDialog(context, R.string.connectivity_error_title, R.string.connectivity_error_message)

        @JvmStatic
        fun showLoginErrorDialog(context: Context?) =
            showErrorDialog(context, R.string.login_activity_invalid_account, R.string.login_error_message)

        private fun showErrorDialog(context: Context?, title: Int, message: Int) {
            // A null context shows nothing; otherwise the context must be able to show a dialog
            // window, such as an activity.
            context ?: return
            AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.ok_label, null).show()
        }
        // Remote settings: the value RemoteConfigEntries stored, else the active remote one
        private fun remoteSetting(key: String, active: () -> String): String =
            prefs().getString(key, null) ?: active()

        /** The address the internet check asks (NetworkUtils.hasInternetConnection). */
        @JvmStatic
        fun getTestConnectionUrl(): String =
            remoteSetting(RemoteConfigEntries.TEST_CONNECTION_URL) { instance.remoteConfig.testConnectionUrl }

        /** The create-account link shows on the devices the remote settings name. */
        @JvmStatic
        fun hasCreateAccount(): Boolean =
            JSONObject(remoteSetting(RemoteConfigEntries.SPECIFIC_DEVICES) { instance.remoteConfig.specificDevices })
                .optJSONArray("create_account_option")?.let { devices ->
                    (0 until devices.length()).any { devices.optString(it).equals(Build.DEVICE, true) }
                } ?: false

        // Account features, stored in the preferences when the features are loaded
        const val PREF_FEATURE_TRACK_LOCATION = "preference_feature_track_location"
        const val PREF_FEATURE_MONITORING = "preference_feature_monitoring"
        const val PREF_FEATURE_TASK_MANAGEMENT = "preference_feature_task_management"
        const val PREF_FEATURE_TALKGROUP = "preference_feature_talkgroup"

        // Unset flags read false, so until the features are stored every feature is off.
        private fun feature(key: String) = prefs().getBoolean(key, false)

        @JvmStatic
        fun isTrackLocationFeatureOn() = feature(PREF_FEATURE_TRACK_LOCATION)

        @JvmStatic
        fun isMonitoringFeatureOn() = feature(PREF_FEATURE_MONITORING)

        @JvmStatic
        fun isTaskManagementFeatureOn() = feature(PREF_FEATURE_TASK_MANAGEMENT)

        @JvmStatic
        fun isTalkGroupFeatureOn() = feature(PREF_FEATURE_TALKGROUP)

        /** Whether the device lets a mock-location app stand in for its location. */
        @JvmStatic
        fun isUsingMockLocation(): Boolean =
            Settings.Secure.getString(instance.contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION) == "1"

        // The company the account belongs to, and whether it restricts who may be reached
        @JvmStatic
        fun getCompanyId(): String? =
            prefs().getString("preference_company_id", null)

        // Defaults to false: with no stored flag the company counts as unrestricted.
        @JvmStatic
        fun isCompanyCommunicationRestricted(): Boolean =
            prefs().getBoolean("preference_company_communication_restricted", false)
    }
}
