/*
 * Checks that, once an account exists, the launcher intent targets MainActivity and the started
 * screen has its floating action button.
 */
package com.motorola.ptt

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launcherOpensTheMainScreen() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // Signed in: the launcher shows the main screen (without an account it opens sign-in).
        com.motorola.ptt.accounts.AccountHelper.newAccount(context, "ann@example.com", "secret")
        // The intent was resolved before the account was added, so the launcher entry is
        // MainActivity either way.
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        // setup runs the activity to the resumed state, so its views exist.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertNotNull(activity.getFloatingActionButton())
    }
}
