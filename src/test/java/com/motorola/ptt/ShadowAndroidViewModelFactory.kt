/*
 * Robolectric shadow that replaces the static factory lookup, so every call builds a new factory
 * for the Application it is given.
 */
package com.motorola.ptt

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * androidx keeps the first Application it is given in a static factory; under Robolectric each test has its own
 * Application, so each gets its own factory (registered for every run in robolectric.properties).
 */
@Implements(ViewModelProvider.AndroidViewModelFactory::class)
class ShadowAndroidViewModelFactory {

    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(application: Application) = ViewModelProvider.AndroidViewModelFactory(application)
    }
}
