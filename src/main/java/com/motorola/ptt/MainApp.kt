package com.motorola.ptt

import android.app.Application

class MainApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        private lateinit var instance: MainApp

        @JvmStatic
        fun getInstance(): MainApp = instance
    }
}
