package com.motorola.ptt

import android.app.Application
import android.preference.PreferenceManager

class MainApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        private lateinit var instance: MainApp

        @JvmStatic
        fun getInstance(): MainApp = instance

        // contacts: the company the account belongs to, and whether it restricts who may be reached
        @JvmStatic
        fun getCompanyId(): String? =
            PreferenceManager.getDefaultSharedPreferences(instance).getString("preference_company_id", null)

        @JvmStatic
        fun isCompanyCommunicationRestricted(): Boolean =
            PreferenceManager.getDefaultSharedPreferences(instance).getBoolean("preference_company_communication_restricted", false)
    }
}
