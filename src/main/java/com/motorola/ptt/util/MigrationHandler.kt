/*
 * Runs upgrade steps keyed on the version code saved in default shared preferences. execute first
 * checks that the app was updated rather than freshly installed, then reads the previously saved
 * version code. It runs each migration whose threshold that code falls under, and finally saves
 * the current code so later runs compare against it. All state it touches lives in default shared
 * preferences and the profiles directory.
 */
package com.motorola.ptt.util

import android.content.Context

import androidx.preference.PreferenceManager

import com.motorola.ptt.MainApp
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.viewmodel.ProfileViewModel

import java.io.File

object MigrationHandler {
    private const val S_RELEASE_CODE = 409993217
    private const val Q_RELEASE_CODE = 407896071
    private const val T_RELEASE_CODE = 411041793

    /**
     * Order matters: the previous code must be read before storeCurrentVersion overwrites it.
     * Example: an update from a build that never saved a code reads 0, which is below every
     * threshold in both branches, so all three steps run.
     */
    @JvmStatic
    fun execute() {
        if (isInstallFromUpdate()) {
            val previousVersion = previousInstalledVersionCode()
            // isOmegaUpgrade picks the threshold set: the small literal codes when true, the
            // release-code constants otherwise.
            val isOmegaUpgrade = "OMEGA-7-0-0-8".startsWith("OMEGA-0-0-0")
            // Omega builds use their own version code scheme, other builds compare against release codes
            if ((isOmegaUpgrade && 1205 > previousVersion) ||
                    (Q_RELEASE_CODE > previousVersion && !isOmegaUpgrade)) {
                migrateMeProfile()
                sendMigrationToServer()
            }
            // The S and T checks use >=, so they also fire when the previous code equals the
            // constant, unlike the strict Q check above.
            if ((isOmegaUpgrade && 1381 > previousVersion) ||
                    (S_RELEASE_CODE >= previousVersion && !isOmegaUpgrade)) {
                showTermsAndConditionsDialog()
            }
            if ((isOmegaUpgrade && 1364 > previousVersion) ||
                    (T_RELEASE_CODE >= previousVersion && !isOmegaUpgrade)) {
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putLong("preference_last_restart_timestamp", System.currentTimeMillis()).apply()
            }
        }
        // Runs on fresh installs too, so the first update afterwards compares against this code
        // rather than 0.
        storeCurrentVersion()
    }

    private val context: Context
        get() = MainApp.getInstance().applicationContext

    /**
     * Renames the profile picture from the fixed me.jpg name to one keyed by the dispatch id;
     * nothing happens when me.jpg is absent.
     */
    private fun migrateMeProfile() {
        val srcPath = ProfileUtils.getProfilesDirectoryPath(context) + "me.jpg"
        val srcFile = File(srcPath)
        if (srcFile.exists()) {
            val dstPath = ProfileUtils.getProfilesDirectoryPath(context) + MainApp.getInstance().ipDispatch.dispatchId + ".jpg"
            srcFile.renameTo(File(dstPath))
        }
    }

    /**
     * Resends the local profile through a new ProfileViewModel; skipped when getMyProfile returns
     * null.
     */
    private fun sendMigrationToServer() {
        ProfileUtils.getMyProfile(context)?.let { profile ->
            ProfileViewModel(MainApp.getInstance()).sendProfile(profile)
        }
    }

    private fun firstInstallTime(): Long {
        return context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
    }

    private fun lastUpdateTime(): Long {
        return context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
    }

    /**
     * A fresh install has equal first-install and last-update times, so only an update over an
     * existing install returns true.
     */
    private fun isInstallFromUpdate() = firstInstallTime() != lastUpdateTime()

    /**
     * Returns 0 when no code was ever saved.
     */
    private fun previousInstalledVersionCode(): Int {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getInt("VERSION_CODE_INSTALLED", 0)
    }

    private fun storeCurrentVersion() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit()
            .putInt("VERSION_CODE_INSTALLED", 469762056)
            .apply()
    }

    /**
     * Only writes false to the terms preference; it shows no dialog itself.
     */
    private fun showTermsAndConditionsDialog() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putBoolean("preference_new_terms_and_condition", false).apply()
    }
}
