/*
 * Boots the app under Robolectric against servers started on this machine, then prints the first
 * screen's visible views, saves the screen as a PNG and reports the service notification and the
 * internet check. It writes preferences and contacts first, connects the bound service by hand,
 * builds the launcher activity, follows it to the screen it starts, and lets the main looper run
 * before reading the screen.
 */
package com.motorola.ptt

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Starts the app as the launcher would and prints what its first screen shows (not a test: run on demand). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // The stand-in servers, and the settings that point the app at them.
        val signIn = com.motorola.ptt.stubs.SignInServer().start()
        val profiles = com.motorola.ptt.stubs.ProfileServer().start()
        // Written before any screen is built, so the launched screens contact these servers; track
        // location shares the sign-in server.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("preference_subscription_server_address", signIn.url)
            .putString("preference_public_profile_server_address", profiles.url)
            .putString("preference_track_location_server_address", signIn.url).apply()
        // the internet check asks a stand-in on this machine
        val ping = com.motorola.ptt.stubs.StubServer().apply { handle("/ping") { com.motorola.ptt.stubs.StubServer.reply(it, 200, "") } }.start()
        // The /ping server answers status 200 with no body, and the check's URL is that server's
        // address plus ping.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(com.motorola.ptt.firebase.RemoteConfigEntries.TEST_CONNECTION_URL, ping.url + "ping").apply()
        // contacts: the device's contacts (three PTT contacts) and the company contacts server are stand-ins
        org.robolectric.Robolectric.setupContentProvider(com.motorola.ptt.stubs.ContactsStubProvider::class.java, android.provider.ContactsContract.AUTHORITY)
        org.robolectric.Shadows.shadowOf(context).grantPermissions(android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS)
        // Three contacts are saved through the app's own helper, so screens find names for these
        // addresses.
        listOf("Ana Souza" to "55*100*1", "Bruno Lima" to "55*100*2", "Carla Dias" to "55*100*3").forEach { (name, address) ->
            com.motorola.ptt.util.ContactUtils.saveContact(context, name, address)
        }
        val companyContacts = com.motorola.ptt.stubs.CompanyContactsServer().start()
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("preference_contacts_server_address", companyContacts.url).apply()
        // the backup screen's content server
        val content = com.motorola.ptt.stubs.ContentServer(mapOf("100*1*1" to "secret")).start()
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("preference_content_server_address", content.url).apply()
        // The host's part for the main service that MainApp binds: PttService created, its binder handed to the app's connection.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        val service = Robolectric.buildService(PttService::class.java).create().get()
        // The connection gets the created service's own binder, as the system would hand it over
        // on binding.
        org.robolectric.Shadows.shadowOf(context).boundServiceConnections.first()
            .onServiceConnected(android.content.ComponentName(context, PttService::class.java), service.onBind(null))
        // -Daccount=<name> starts signed in with that account (the main screen), else on sign-in
        System.getProperty("account")?.let { com.motorola.ptt.accounts.AccountHelper.newAccount(context, it, "secret") }
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // The launcher class is loaded by name, so the same code works for whichever activity the
        // manifest marks as launcher.
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<android.app.Activity>, launch)
            .setup().get()
        // The launcher hands over to the screen it starts (sign-in, with no account) and finishes.
        val next = org.robolectric.Shadows.shadowOf(activity).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val shown = if (activity.isFinishing && next?.component != null)
            Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<android.app.Activity>, next).setup().get()
        else activity
        // About two seconds of real time, 100 rounds of 20 ms, with the main looper drained each
        // round so that work posted to the main thread meanwhile runs.
        repeat(100) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20) }
        println("Screen: " + shown.javaClass.name + " \"" + shown.title + "\"")
        print(shown.window.decorView, "  ")
        val root = shown.window.decorView.rootView
        // coerceAtLeast(1) keeps createBitmap from rejecting a zero width or height when the
        // window has not been laid out.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bitmap))
        File("target").mkdirs()
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/start.png")
        val notice = org.robolectric.Shadows.shadowOf(context.getSystemService(android.app.NotificationManager::class.java))
            .getNotification(com.motorola.ptt.notification.service.ServiceNotificationManager.NOTIFICATION_ID)
        // Prints none when no notification with that id was posted.
        println("Main service notice: " + (notice?.extras?.getString(android.app.Notification.EXTRA_TITLE) ?: "none"))
        println("Internet check against " + MainApp.getTestConnectionUrl() + ": " + com.motorola.ptt.util.NetworkUtils.hasInternetConnection())
        signIn.stop()
        profiles.stop()
    }

    private fun print(view: View, indent: String) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        // Ids without a resource entry name throw and are then treated like views with no id.
        val id = if (view.id > 0) try { view.resources.getResourceEntryName(view.id) } catch (e: Exception) { "" } else ""
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        // Views with neither id nor text are not printed, but their children still are, one indent
        // level deeper.
        if (id.isNotEmpty() || text.isNotEmpty()) println(indent + view.javaClass.simpleName + " " + id + text)
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }
}
