/*
 * Stand-in for the Play Store (the host's, absent here): AppUpdateManagerFactory.create hands out the app-update
 * library's own FakeAppUpdateManager, one per run, which offers no update unless a test calls setUpdateAvailable
 * on it. Registered for every run in robolectric.properties.
 */
package com.motorola.ptt.stubs

import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(AppUpdateManagerFactory::class)
class ShadowAppUpdateManagerFactory {

    companion object {
        private var manager: FakeAppUpdateManager? = null

        /** The Play Store of this run, as the app sees it. */
        @JvmStatic
        fun playStore(context: Context): FakeAppUpdateManager =
            manager ?: FakeAppUpdateManager(context.applicationContext).also { manager = it }

        @JvmStatic
        @Implementation
        fun create(context: Context): AppUpdateManager = playStore(context)

        @JvmStatic
        @Resetter
        fun reset() {
            manager = null
        }
    }
}
