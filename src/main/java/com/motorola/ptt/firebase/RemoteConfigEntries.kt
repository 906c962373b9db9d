/*
 * Copies fourteen remote configuration values from the repository into the default shared
 * preferences, so other code can read them synchronously by key. setupRemoteConfigEntries reads
 * each value when it is called and writes the whole set in one editor batch. A later change in the
 * repository reaches preferences only when the method runs again.
 */
package com.motorola.ptt.firebase

import android.content.Context
import androidx.preference.PreferenceManager

/** Copies the active remote settings into the default preferences, each under its remote key. */
class RemoteConfigEntries(private val context: Context, private val repository: FirebaseRemoteConfigRepository) {

    fun setupRemoteConfigEntries() {
        with(repository) {
            // Every put goes to one editor, and apply updates the in-memory preferences at once
            // and writes to disk in the background, so readers in this process see the set
            // together.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(NTP_URL, ntpUrl)
                .putBoolean(METRICS_ENABLED, hasMetrics)
                .putLong(FETCH_QUESTIONS, fetchQuestions)
                .putString(SPECIFIC_DEVICES, specificDevices)
                .putBoolean(ALERT_CONFIRMATION_ENABLED, hasAlertConfirmation)
                .putBoolean(FULLDUPLEX_CONFIRMATION_ENABLED, hasFullDuplexConfirmation)
                .putString(CREATE_ACCOUNT_URL, createAccountUrl)
                .putString(TEST_CONNECTION_URL, testConnectionUrl)
                .putString(SURVEY_CONFIGS, surveyConfigs)
                .putString(TASK_CONFIGS, taskConfigs)
                .putString(SCHEDULE_CONFIGS, scheduleConfigs)
                .putBoolean(BACKUP_ENABLED, hasBackupFeature)
                .putString(CYRUS, cyrusConfig)
                .putString(BLUETOOTH_DEVICES, bluetoothSupportedDevices)
                .apply()
        }
    }

    /**
     * These constants are also the preference keys, and each key is written with one type only.
     * For example, reading FETCH_QUESTIONS with getString instead of getLong throws
     * ClassCastException.
     */
    companion object {
        const val NTP_URL = "ntp_url"
        const val METRICS_ENABLED = "metrics_enabled"
        const val FETCH_QUESTIONS = "fetch_questions"
        const val SPECIFIC_DEVICES = "specific_devices"
        const val ALERT_CONFIRMATION_ENABLED = "alert_confirmation_enabled"
        const val FULLDUPLEX_CONFIRMATION_ENABLED = "fullduplex_confirmation_enabled"
        const val CREATE_ACCOUNT_URL = "create_account_url"
        const val TEST_CONNECTION_URL = "test_connection_url"
        const val SURVEY_CONFIGS = "survey_configs"
        const val TASK_CONFIGS = "task_configs"
        const val SCHEDULE_CONFIGS = "schedule_configs"
        const val BACKUP_ENABLED = "backup_enabled"
        const val CYRUS = "cyrus"
        const val BLUETOOTH_DEVICES = "bluetooth_devices"
    }
}
