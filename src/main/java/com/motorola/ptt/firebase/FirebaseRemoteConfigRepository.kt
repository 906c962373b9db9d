/*
 * Wraps Firebase Remote Config: each property's getter reads one key from the lazily built
 * instance on every access. Building the repository starts fetchAndActivate. The complete listener
 * logs the outcome and records whether new values were activated. The success listener then reads
 * that flag and, only when it is true, copies values through RemoteConfigEntries with the
 * application context.
 */
package com.motorola.ptt.firebase

import android.content.Context

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog

class FirebaseRemoteConfigRepository {
    /**
     * Like every getter below, this ignores the initializer and returns the fetched value or the
     * remote_config_defaults value; assigning the property doesn't change what it returns.
     */
    var ntpUrl: String = "time.google.com"
        get() = instance.getString("ntp_url")
    var hasMetrics: Boolean = true
        get() = instance.getBoolean("metrics_enabled")
    var fetchQuestions: Long = 0
        get() = instance.getLong("fetch_questions")
    var specificDevices: String = "{\"use_new_recorder\":[\"a21s\",\"a51\"],\"create_account_option\":[\"defy\"]}"
        get() = instance.getString("specific_devices")
    var hasAlertConfirmation: Boolean = true
        get() = instance.getBoolean("alert_confirmation_enabled")
    var hasFullDuplexConfirmation: Boolean = true
        get() = instance.getBoolean("fullduplex_confirmation_enabled")
    var createAccountUrl: String = "trial.example"
        get() = instance.getString("create_account_url")
    var testConnectionUrl: String = "http://connection-test.example/ping"
        get() = instance.getString("test_connection_url")
    var surveyConfigs: String = "{\"enable_survey_new\":false, \"enable_search\":true,\"enable_filter\":true,\"enable_crop_image\":false, \"show_scan_button\":true,\"enable_sync\":true,\"delay_question_time\":350, \"page_size\": 100L}"
        get() = instance.getString("survey_configs")
    var taskConfigs: String = "{\"enable_location_directions\":true,\"enable_sync\":true}"
        get() = instance.getString("task_configs")
    var scheduleConfigs: String = "{\"enable_clock_warning\":true,\"enable_goals\":true,\"enable_sync\":true}"
        get() = instance.getString("schedule_configs")
    var hasBackupFeature: Boolean = false
        get() = instance.getBoolean("backup_enabled")
    var cyrusConfig: String = "{\"keycodes\":[208,286,280]}"
        get() = instance.getString("cyrus")

    var bluetoothSupportedDevices: String = "{\"aina\":[\"APTT\"],\"plantronics\":[\"RG RSM\", \"H4 Kodiak\"],\"dellking\":[\"DellKing PTT Kodiak\",\"DellKing PTT Mic\"],\"others\":[]}"
        get() = instance.getString("bluetooth_devices")


    /**
     * The first access, made by the init block, applies the fetch settings and the XML defaults.
     * Both calls are asynchronous and are not awaited before the instance is returned.
     */
    val instance: FirebaseRemoteConfig by lazy {
        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        firebaseRemoteConfig.setConfigSettingsAsync(standardConfigSettings)
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        firebaseRemoteConfig
    }
    /**
     * A fetch made within 3600 seconds of the last successful one is served from the cache.
     */
    private val standardConfigSettings: FirebaseRemoteConfigSettings by lazy {
        FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(
            3600L
        ).build()
    }
    /**
     * The complete listener writes this flag and the success listener reads it. It stays false
     * when the fetch failed or activated nothing new.
     */
    private var taskResult = false

    /**
     * This block must stay below both delegate declarations. Touching instance here runs
     * standardConfigSettings, whose lazy delegate exists only after its declaration has run.
     */
    init {
        instance.fetchAndActivate().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                OLog.d(FirebaseRemoteConfigRepository.TAG, "Config params updated: ${task.result}")
            } else {
                OLog.e(FirebaseRemoteConfigRepository.TAG, "Failed to fetch Firebase RemoteConfig")
            }
            // A failed task throws on result access; treat that as no update
            taskResult = try {
                task.result as Boolean
            } catch (e: Exception) {
                false
            }
        }
            .addOnSuccessListener {
                // Entries are copied only when fetchAndActivate reported newly activated values,
                // so a cached or failed fetch leaves them as they were.
                if (taskResult) {
                    OLog.d(
                        FirebaseRemoteConfigRepository.TAG,
                        "Set new fetch on shared prefs."
                    )
                    val context: Context = MainApp.getInstance()
                    RemoteConfigEntries(context, this).setupRemoteConfigEntries()
                }
                OLog.d(FirebaseRemoteConfigRepository.TAG, "Task completed successfully")
            }
            .addOnFailureListener {
                OLog.e(FirebaseRemoteConfigRepository.TAG, "Failure when trying to fetch FRC")
            }
    }

    companion object {
        const val TAG = "FirebaseRemoteConfigRepository"
    }
}
