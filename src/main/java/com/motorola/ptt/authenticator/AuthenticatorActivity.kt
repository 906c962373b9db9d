/*
 * Hosts the sign-in flow in a navigation host fragment, inflating one of three navigation graphs
 * chosen by the build's application ID, and offers public methods to show and cancel a modal
 * progress dialog. Resuming the activity clears any revalidate-credentials notification. Each call
 * to showProgressDialog replaces the stored builder, view and dialog, so dismissProgressDialog
 * cancels only the most recent one.
 */
package com.motorola.ptt.authenticator

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import com.motorola.ptt.BuildConfig
import com.motorola.ptt.NotificationBoss
import com.motorola.ptt.R

class AuthenticatorActivity : AppCompatActivity() {

    private var builder: AlertDialog.Builder? = null
    private var progressDialog: AlertDialog? = null
    private var dialogView: View? = null

    companion object{
        const val TAG = "NewAuthenticatorActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authenticator)
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val inflater = navHostFragment.navController.navInflater

        val graph =
            when {
                // The application ID must match exactly; any ID not listed reaches the else
                // branch, which inflates the same business graph as this case.
                BuildConfig.APPLICATION_ID == "com.motorola.mototalk" -> inflater.inflate(R.navigation.nav_graph_authentication_business)
                BuildConfig.APPLICATION_ID == "com.motorola.ptt.prip.br" -> inflater.inflate(R.navigation.nav_graph_authentication_prip)
                BuildConfig.APPLICATION_ID == "com.motorola.ptt" -> inflater.inflate(R.navigation.nav_graph_authentication_generic)
 // Other apps don't have any special navigation graph in the startup
                else -> inflater.inflate(R.navigation.nav_graph_authentication_business)
            }
        navHostFragment.navController.graph = graph
    }

    override fun onResume() {
        super.onResume()
        // If getInstance returns null, nothing is cancelled.
        NotificationBoss.getInstance()?.cancel(NotificationBoss.NotificationType.REVALIDATE_CREDS)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Default up handling runs only when the controller has no destination to pop back to.
        return Navigation.findNavController(this, R.id.nav_host_fragment).navigateUp() || super.onSupportNavigateUp()
    }

    fun showProgressDialog(description: String? = null) {
        val inflater = LayoutInflater.from(this)
        // Inflated without a parent, so the size and position are set on the dialog's window
        // further down.
        dialogView = inflater.inflate(R.layout.dialog_vertical_progress, null)
        description?.let {
            dialogView?.findViewById<TextView>(R.id.text_view_description)?.text = it
        }
        builder = AlertDialog.Builder(this)
        builder?.setView(dialogView)

        progressDialog = builder?.create()
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.setCancelable(false)
        // The window size and position are applied after show(), once the dialog's window is set
        // up.
        progressDialog?.show()
        // Raw pixels, 600 wide by 800 high, not scaled for screen density.
        progressDialog?.window?.setLayout(600, 800)
        progressDialog?.window?.setGravity(Gravity.CENTER)

        // Shift the dialog down by a tenth of the screen height
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        val layoutParams = progressDialog?.window?.attributes
        layoutParams?.x = 0
        // For example, on a 2400-pixel-tall display y is 240, so with centre gravity the dialog
        // sits 240 pixels below centre.
        layoutParams?.y = height / 10
        progressDialog?.window?.attributes = layoutParams
    }

    fun dismissProgressDialog() {
        // Does nothing if no dialog has been shown; because the dialog is non-cancelable, this
        // call is what closes it.
        progressDialog?.cancel()
    }
}
