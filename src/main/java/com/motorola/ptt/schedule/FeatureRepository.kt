/*
 * Loads the account's feature flags in the background and publishes them three ways: as
 * preferences, as LiveData and as a local broadcast. Each read of features starts a new load. The
 * flags are marked not loaded until the answer is written.
 */
package com.motorola.ptt.schedule

import android.app.Application
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.motorola.ptt.accounts.AccountHelper
import com.motorola.ptt.repository.bodyOrNull
import com.motorola.ptt.subscription.SubscriptionApi
import java.util.concurrent.Executors

/**
 * The account's features (track location, monitoring, tasks, talk groups...) from the subscription
 * service, kept as preference_feature_<name>; preference_features_loaded turns true once they are in.
 */
class FeatureRepository(private val application: Application) {

    private val result = MutableLiveData<Map<String, Boolean>>()

    /** Reading it loads the features again. */
    val features: LiveData<Map<String, Boolean>>
        get() {
            load()
            return result
        }

    private fun load() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(application)
        // Cleared before the request, so anyone reading preference_features_loaded waits for this
        // load rather than trusting a previous one.
        prefs.edit().putBoolean("preference_features_loaded", false).apply()
        executor.execute {
            val user = AccountHelper.getCurrentAccount(application)?.name ?: ""
            // Without an answer the features stay as they were, and the sign-in goes on.
            val loaded = SubscriptionApi.create(application).getFeatures(user).bodyOrNull(TAG) ?: emptyMap()
            val editor = prefs.edit()
            loaded.forEach { (name, on) -> editor.putBoolean("preference_feature_$name", on) }
            // The loaded flag is set in the same edit as the features, so anyone who sees it true
            // also sees the new values. It turns true even when the request failed and nothing was
            // written.
            editor.putBoolean("preference_features_loaded", true).apply()
            result.postValue(loaded)
            LocalBroadcastManager.getInstance(application)
                .sendBroadcast(Intent("android.intent.action.ACTION_MONITORING_FEATURES_UPDATE"))
        }
    }

    companion object {
        private const val TAG = "FeatureRepository"
        private val executor = Executors.newSingleThreadExecutor()
    }
}
