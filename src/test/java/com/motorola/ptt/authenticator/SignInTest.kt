/*
 * Tests the sign-in screen, AuthenticatorActivity, and its login fragments against a sign-in
 * server and a profile server that are started for each test and stopped after it. The helpers
 * build on one another: launch builds the screen and can swap its navigation graph, host and
 * fragment reach the navigation host and the shown LoginFragment, and the sign-in helpers type
 * into the fields and click login. Login answers arrive from the server on other threads, so
 * results are awaited with waitFor or by idling the looper before asserting.
 */
package com.motorola.ptt.authenticator

import android.accounts.AccountManager
import android.accounts.IAccountAuthenticator
import android.accounts.IAccountAuthenticatorResponse
import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import com.motorola.ptt.EndUserLoggingActivity
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.XmppConnectionSettingsActivity
import com.motorola.ptt.accounts.AccountHelper
import com.motorola.ptt.hiddensettings.ui.HiddenApnCheckDialogFragment
import com.motorola.ptt.stubs.ProfileServer
import com.motorola.ptt.stubs.SignInServer
import com.motorola.ptt.subscription.SubscriptionLoginRetrieval.SubscriptionLoginResult
import com.motorola.ptt.subscription.WebviewActivity
import com.motorola.ptt.view.profile.MandatoryProfileActivity
import com.motorola.ptt.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app = RuntimeEnvironment.getApplication() as MainApp
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private lateinit var signIn: SignInServer
    private lateinit var profiles: ProfileServer

    @Before
    fun setUp() {
        signIn = SignInServer().start() as SignInServer
        // Two accounts: an email one with the track_location feature on, and a phone one whose
        // name phoneSignIn builds from country code 55 and user id 11999 as u5511999.
        signIn.addAccount("ann@example.com", SignInServer.Account("secret", "55*100*1", mapOf("track_location" to true)))
        signIn.addAccount("u5511999", SignInServer.Account("pw", "55*100*2"))
        profiles = ProfileServer().start() as ProfileServer
        prefs.edit().putString("preference_subscription_server_address", signIn.url)
            .putString("preference_public_profile_server_address", profiles.url)
            .putString("preference_track_location_server_address", signIn.url).apply()
    }

    @After
    fun tearDown() {
        signIn.stop()
        profiles.stop()
    }

    /**
     * setup drives the activity to resumed; a given graph replaces the default phone graph, and
     * the idle lets navigation finish so the new fragment's views exist before the caller types
     * into them.
     */
    private fun launch(graph: Int? = null, intent: Intent = Intent(app, AuthenticatorActivity::class.java)): AuthenticatorActivity {
        val activity = Robolectric.buildActivity(AuthenticatorActivity::class.java, intent).setup().get()
        graph?.let { host(activity).navController.setGraph(it) }
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun host(activity: AuthenticatorActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment

    /**
     * The primary navigation fragment is the current destination; the cast throws when that
     * destination is not a LoginFragment.
     */
    private fun fragment(activity: AuthenticatorActivity) = host(activity).childFragmentManager.primaryNavigationFragment as LoginFragment

    /**
     * setText fires the field's text watchers, so the login button's enabled state follows each
     * call.
     */
    private fun text(activity: Activity, id: Int, value: String) = activity.findViewById<EditText>(id).setText(value)

    /**
     * Reads the newest dialog's message; the cast and !! throw when that dialog is not an androidx
     * AlertDialog with a message view.
     */
    private fun dialogMessage() = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun emailSignIn(activity: AuthenticatorActivity, email: String, password: String) {
        text(activity, R.id.edit_text_email, email)
        text(activity, R.id.edit_text_password, password)
        activity.findViewById<Button>(R.id.btn_login).performClick()
    }

    private fun phoneSignIn(activity: AuthenticatorActivity) {
        text(activity, R.id.country_code, "55")
        text(activity, R.id.user_id, "11999")
        text(activity, R.id.edit_text_password, "pw")
        activity.findViewById<Button>(R.id.btn_login).performClick()
    }

    /**
     * Waits until the screen starts another activity, since the server answers asynchronously,
     * then takes that start off the queue with nextStartedActivity.
     */
    private fun assertReachesTheProfileScreen(activity: AuthenticatorActivity, user: String) {
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MandatoryProfileActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("is_after_login", false))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(user, AccountHelper.getCurrentAccount(app)!!.name)
        // With -1 as default, the check fails if the attempt status was never written; a
        // successful login stores 0.
        assertEquals(0, prefs.getInt("preference_login_attempt_status", -1))
        assertTrue(MainApp.areFeaturesLoaded())
    }

    /** The system's account manager: asks the authenticator that the manifest declares for the app's account type to add an
     *  account, hands the caller the screen it answers with and passes its later answers on to the caller. */
    private fun addAccountThroughTheAccountManager(caller: IAccountAuthenticatorResponse): Intent {
        // single() fails unless the manifest declares exactly one authenticator service.
        val service = app.packageManager.queryIntentServices(Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT), PackageManager.GET_META_DATA)
            .single().serviceInfo
        val xml = service.loadXmlMetaData(app.packageManager, AccountManager.AUTHENTICATOR_META_DATA_NAME)
        // Skips parser events up to the account-authenticator element, whose android:accountType
        // is how the account manager matches an authenticator to an account type.
        while (xml.name != "account-authenticator") xml.next()
        assertEquals(AccountHelper.getAccountType(app), xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"))
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER") // held by the system, which calls the authenticator
        @Suppress("UNCHECKED_CAST")
        val binder = Robolectric.buildService(Class.forName(service.name) as Class<Service>).create().get().onBind(Intent())
        var screen: Intent? = null
        IAccountAuthenticator.Stub.asInterface(binder).addAccount(object : IAccountAuthenticatorResponse.Stub() {
            // An answer carrying KEY_INTENT is a screen to show, so it is kept instead of being
            // passed on; any other answer goes to the caller.
            override fun onResult(value: Bundle) { screen = value.getParcelable(AccountManager.KEY_INTENT) ?: return caller.onResult(value) }
            override fun onRequestContinued() = caller.onRequestContinued()
            override fun onError(code: Int, message: String?) = caller.onError(code, message)
        }, AccountHelper.getAccountType(app), "com.motorola.ptt", null, Bundle())
        // !! fails the test when the authenticator answered without a screen.
        return screen!!
    }

    @Test
    fun launcherOpensSignInWithoutAnAccount() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Without an account the main screen hands over to sign-in and closes itself.
        assertEquals(AuthenticatorActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun hostPicksThePripGraphAndShowsTheProgressDialog() {
        val activity = launch()
        assertEquals(R.id.phoneLoginFragment, host(activity).navController.graph.startDestination)
        activity.showProgressDialog("Wait")
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Wait", dialog.findViewById<TextView>(R.id.text_view_description).text.toString())
        activity.dismissProgressDialog()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun emailSignInReachesTheProfileScreenAndReportsTheAccountToTheCaller() {
        val calls = mutableListOf<String>()
        val screen = addAccountThroughTheAccountManager(object : IAccountAuthenticatorResponse.Stub() {
            override fun onResult(value: Bundle?) {
                calls.add("result " + value?.getString(AccountManager.KEY_ACCOUNT_NAME) + " " + value?.getString(AccountManager.KEY_AUTHTOKEN))
            }
            override fun onRequestContinued() { calls.add("continued") }
            override fun onError(code: Int, message: String?) { calls.add("error $code") }
        })
        assertEquals(AuthenticatorActivity::class.java.name, screen.component!!.className)
        // The screen is launched from the intent the authenticator returned, so its final answer
        // reaches the calls list.
        val activity = launch(R.navigation.nav_graph_authentication_business, screen)
        emailSignIn(activity, "ann@example.com", "secret")
        assertReachesTheProfileScreen(activity, "ann@example.com")
        // The dispatch id comes from the account's address on the server, and the track_location
        // feature ends up in preferences.
        assertEquals("55*100*1", app.ipDispatch.dispatchId)
        assertTrue(prefs.getBoolean("preference_feature_track_location", false))
        // Exactly one result, carrying the account name and, as its token, the typed password;
        // onRequestContinued may arrive any number of times, so it is filtered out here and only
        // its presence is checked below.
        assertEquals(listOf("result ann@example.com secret"), calls.filter { it != "continued" })
        assertTrue(calls.contains("continued"))
    }

    @Test
    fun phoneSignInReachesTheProfileScreen() {
        val activity = launch()
        phoneSignIn(activity)
        assertReachesTheProfileScreen(activity, "u5511999")
        // Exactly one login reached the server, under the user name built from the phone fields.
        assertEquals("u5511999", signIn.logins.single())
    }

    @Test
    fun leavingTheScreenWhileTheLoginIsPendingDropsItsAnswer() {
        // Exceptions that reach this thread's uncaught handler are collected instead of ending the
        // test, so both runs complete and the list is asserted empty at the end.
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.currentThread().uncaughtExceptionHandler
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            // true runs the email flow and false the phone flow, each on a new screen.
            for (email in listOf(true, false)) {
                val controller = Robolectric.buildActivity(AuthenticatorActivity::class.java).setup()
                val activity = controller.get()
                if (email) {
                    host(activity).navController.setGraph(R.navigation.nav_graph_authentication_business)
                    shadowOf(Looper.getMainLooper()).idle()
                    emailSignIn(activity, "ann@example.com", "secret")
                } else {
                    phoneSignIn(activity)
                }
                shadowOf(Looper.getMainLooper()).idle()
                // Real-time wait for the server to receive this run's login; the server's count is
                // not reset between runs, so it is 1 after the email run and 2 after the phone
                // run.
                while (signIn.logins.size < (if (email) 1 else 2)) Thread.sleep(10)
                // the answer has come and waits for the main thread, which the screen leaves first
                Thread.sleep(300)
                // The screen is destroyed before the main looper runs again, so the waiting answer
                // is delivered to a destroyed screen and must neither create an account nor throw.
                controller.pause().stop().destroy()
                shadowOf(Looper.getMainLooper()).idle()
                assertNull(AccountHelper.getCurrentAccount(app))
            }
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = handler
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun wrongPasswordShowsInvalidCredentialsThenTheRecoverDialog() {
        val activity = launch(R.navigation.nav_graph_authentication_business)
        // Attempts 1 and 2 must show the first invalid-credentials message, and attempt 3 the
        // third one.
        for (attempt in 1..3) {
            emailSignIn(activity, "ann@example.com", "wrong")
            // The wait ends only when the server has seen exactly this attempt, loginInProgress
            // reads true and one of the two messages is showing.
            waitFor { signIn.logins.size == attempt && fragment(activity).loginInProgress && ShadowDialog.getLatestDialog()?.isShowing == true &&
                (dialogMessage() == app.getString(R.string.account_invalid_first_message) || dialogMessage() == app.getString(R.string.account_invalid_third_message)) }
            val expected = if (attempt < 3) R.string.account_invalid_first_message else R.string.account_invalid_third_message
            assertEquals(app.getString(expected), dialogMessage())
            ShadowDialog.getLatestDialog().dismiss()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)) // the login button ignores clicks within a second
        }
        // After the third failure the latest dialog offers setting a password, and no account was
        // created.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.set_password_label), dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        assertNull(AccountHelper.getCurrentAccount(app))
    }

    @Test
    fun eachErrorCodeShowsItsDialog() {
        // Errors are fed straight to handleAuthenticationError, with no server involved, with the
        // email sign-up action as the target.
        val fragment = fragment(launch(R.navigation.nav_graph_authentication_business))
        // SUBSCRIPTION_PENDING shows the server's errorDetail text as it came; an unknown code
        // such as SOMETHING_ELSE falls back to the generic login error.
        val expected = mapOf(
            "SERVICE_RESTRICTED" to app.getString(R.string.error_invalid_username_contact_carrier, app.getString(R.string.app_name)),
            "ACCOUNT_SUSPENDED" to app.getString(R.string.suspended_account_error_message),
            "SUBSCRIPTION_PENDING" to "until Monday",
            "PAYMENT_PENDING" to app.getString(R.string.account_billing_issue_message),
            "CONTACT_CARRIER" to app.getString(R.string.login_activity_invalid_account_msg_verify),
            "SOMETHING_ELSE" to app.getString(R.string.login_error_message))
        for ((code, message) in expected) {
            fragment.handleAuthenticationError(R.id.action_emailLoginFragment_to_signUpEmailFragment, "email", "a@b.c",
                SubscriptionLoginResult(Status = "ERROR", errorCode = code, errorDetail = "until Monday"))
            assertEquals(code, message, dialogMessage())
        }
    }

    @Test
    fun timeoutShowsItsDialogAndRemovesTheAccount() {
        val activity = launch(R.navigation.nav_graph_authentication_business)
        // An account exists before the timeout, so its removal can be checked.
        AccountHelper.newAccount(app, "ann@example.com", "secret")
        fragment(activity).handler.sendEmptyMessageDelayed(LoginFragment.LOGIN_TIMEOUT, 60000)
        // Advancing the paused clock by 61 s runs the message posted 60 s ahead; the timeout then
        // shows its dialog, removes the account and stores 1 as the attempt status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals(app.getString(R.string.login_timeout_message), dialogMessage())
        assertNull(AccountHelper.getCurrentAccount(app))
        assertEquals(1, prefs.getInt("preference_login_attempt_status", 0))
    }

    @Test
    fun noConnectionShowsTheConnectivityDialog() {
        val activity = launch(R.navigation.nav_graph_authentication_business)
        // With no active network the login stops at the connectivity dialog, and the server never
        // sees it.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        emailSignIn(activity, "ann@example.com", "secret")
        assertEquals(app.getString(R.string.connectivity_error_message), dialogMessage())
        assertTrue(signIn.logins.isEmpty())
    }

    @Test
    fun loginButtonRules() {
        val email = launch(R.navigation.nav_graph_authentication_business)
        val button = email.findViewById<Button>(R.id.btn_login)
        // Email cases: an empty password disables; an address without a domain disables; a full
        // address with any password enables.
        for ((mail, password, enabled) in listOf(Triple("ann@example.com", "", false), Triple("ann@", "x", false), Triple("ann@example.com", "x", true))) {
            // The password is set before the email, so the email change is the last one to update
            // the button in each case.
            text(email, R.id.edit_text_password, password)
            text(email, R.id.edit_text_email, mail)
            assertEquals("$mail/$password", enabled, button.isEnabled)
        }
        val phone = launch()
        // Phone cases: an empty password or a letter in the user id disables; a hidden code in
        // both user id and password enables login even with no country code.
        for ((fields, enabled) in listOf(listOf("55", "11999", "") to false, listOf("55", "11a", "x") to false,
                listOf("55", "11999", "x") to true, listOf("", "##6564#", "##84626#") to true)) {
            text(phone, R.id.country_code, fields[0])
            text(phone, R.id.user_id, fields[1])
            text(phone, R.id.edit_text_password, fields[2])
            assertEquals(fields.toString(), enabled, phone.findViewById<Button>(R.id.btn_login).isEnabled)
        }
    }

    @Test
    fun hiddenCodesOpenTheirScreens() {
        // Each hidden code, typed as both user id and password, opens a screen instead of signing
        // in, and none of them reaches the server.
        val activity = launch()
        fun code(value: String) {
            text(activity, R.id.user_id, value)
            text(activity, R.id.edit_text_password, value)
            activity.findViewById<Button>(R.id.btn_login).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        code("##33284#")
        assertEquals(EndUserLoggingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        code("##84626#")
        assertTrue(host(activity).childFragmentManager.fragments.any { it is HiddenApnCheckDialogFragment })
        code("##6564#")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        ((shadowOf(dialog).view as android.view.ViewGroup).getChildAt(0) as EditText).setText("hidden6564")
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(XmppConnectionSettingsActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("atlogin", false))
        assertTrue(signIn.logins.isEmpty())
    }

    @Test
    fun recoverCreateAccountAndSwitchLinks() {
        // Listing this device under create_account_option and setting the manifest package make
        // the create-account link available; the link opens the web view.
        prefs.edit().putString(com.motorola.ptt.firebase.RemoteConfigEntries.SPECIFIC_DEVICES, "{\"create_account_option\":[\"${android.os.Build.DEVICE}\"]}").apply()
        // This is global static state; it is set back to the app's package at the end of the test.
        MainApp.sManifestPackage = "com.motorola.mototalk"
        val activity = launch(R.navigation.nav_graph_authentication_business)
        val nav = host(activity).navController
        activity.findViewById<TextView>(R.id.text_view_new_account).performClick()
        assertEquals(WebviewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        text(activity, R.id.edit_text_email, "ann@example.com")
        // Recover account navigates to email sign-up and passes the typed email as its argument.
        activity.findViewById<TextView>(R.id.text_view_recover_account).performClick()
        assertEquals(R.id.signUpEmailFragment, nav.currentDestination!!.id)
        assertEquals("ann@example.com", nav.currentBackStackEntry!!.arguments!!.getString("email"))
        nav.popBackStack()
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<Button>(R.id.btn_switch_login).performClick()
        assertEquals(R.id.phoneLoginFragment, nav.currentDestination!!.id)
        MainApp.sManifestPackage = app.packageName
    }
}
