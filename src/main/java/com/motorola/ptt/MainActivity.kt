/*
 * Serves as the home screen of a signed-in user. onCreate first redirects to sign-in when no
 * account exists, or to the mandatory profile screen while its preference is set, and finishes
 * itself in both cases; otherwise it shows the contact list fragment, which supplies the floating
 * action button's icon, description and action. The options menu opens the other screens, and the
 * monitoring item goes through the entry picker, whose result onActivityResult turns into the
 * monitoring details screen. AppUpdateUtil checks at start, is asked to install on every resume
 * and dismisses its dialog on destroy.
 */
package com.motorola.ptt

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.preference.PreferenceManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.motorola.ptt.accounts.AccountHelper
import com.motorola.ptt.authenticator.AuthenticatorActivity
import com.motorola.ptt.entry.ui.ContactListFragment
import com.motorola.ptt.entry.ui.FloatingActionButtonHandler
import com.motorola.ptt.backup.view.BackupActivity
import com.motorola.ptt.settings.ui.RecordPttSettingsActivity
import com.motorola.ptt.settings.ui.SettingsActivity
import com.motorola.ptt.entry.EntryPickerActivity
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.monitoring.view.MonitoringDetailsActivity
import com.motorola.ptt.view.profile.MandatoryProfileActivity
import com.motorola.ptt.schedule.view.ScheduleActivity
import com.motorola.ptt.util.AppUpdateUtil
import com.motorola.ptt.util.ContactUtils

class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an account, sign in first.
        if (AccountHelper.getCurrentAccount(this) == null) {
            startActivity(Intent(this, AuthenticatorActivity::class.java))
            // finish() in onCreate makes Android go straight to onDestroy, skipping onStart and
            // onResume; return keeps the layout and update check from running.
            finish()
            return
        }
        // The first-run profile screen comes back while it is marked to show again (mandatory permissions refused).
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("preference_mandatory_profile_screen", false)) {
            startActivity(Intent(this, MandatoryProfileActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        // The tab goes in once the window is on screen: it tells of new contacts only while visible.
        window.decorView.post { showContactsTab() }
        appUpdateUtil.initAppUpdaterAndCheckForUpdate()
    }

    // In-app update: the check at start, the install prompt once a download has finished
    private val appUpdateUtil by lazy { AppUpdateUtil(this) }

    override fun onResume() {
        super.onResume()
        appUpdateUtil.readyToInstall()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The update result is only logged; nothing else depends on resultCode here.
        if (requestCode == AppUpdateUtil.REQUEST_CODE_FLEXIBLE_UPDATE) {
            OLog.i(AppUpdateUtil.TAG, "Update flow result: $resultCode")
        }
        // The picked employee's tasks
        val employee = data?.getStringExtra(EntryPickerActivity.EXTRA_ADDRESS)
        // A cancelled pick gives RESULT_CANCELED and a missing address gives null, so in both
        // cases nothing opens; the address goes on as extra_task_ufmi and its contact name as
        // name.
        if (requestCode == REQUEST_MONITORED_EMPLOYEE && resultCode == RESULT_OK && employee != null) {
            startActivity(Intent(this, MonitoringDetailsActivity::class.java)
                .putExtra("extra_task_ufmi", employee).putExtra("name", ContactUtils.getContactName(this, employee)))
        }
    }

    override fun onDestroy() {
        // On the two early-finish paths of onCreate this is the first access, so the lazy
        // AppUpdateUtil is created here.
        appUpdateUtil.dismissProgressDialog()
        super.onDestroy()
    }

    // The contacts tab, which gives the floating action button its icon, description and action
    private fun showContactsTab() {
        // Added only when the container is empty: after a recreation the fragment manager has
        // restored the tab already. commitNow makes it findable on the next line.
        if (supportFragmentManager.findFragmentById(R.id.main_content) == null) {
            supportFragmentManager.beginTransaction().replace(R.id.main_content, ContactListFragment()).commitNow()
        }
        // A fragment that isn't a FloatingActionButtonHandler leaves the button as the layout
        // defines it.
        val handler = supportFragmentManager.findFragmentById(R.id.main_content) as? FloatingActionButtonHandler ?: return
        getFloatingActionButton().apply {
            setImageResource(handler.floatingActionButtonIcon)
            contentDescription = getString(handler.floatingActionButtonDescription)
            setOnClickListener { handler.onFloatingActionButtonClicked() }
        }
    }

    // The contacts tab asks through the activity to import and save company contacts, so those results go on to it
    // (the tab has its own requests' results already)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Other request codes stop at super; with no fragment in the container the ?. drops the
        // result.
        if (requestCode == ContactListFragment.REQUEST_CONTACT_PERMISSION_TO_IMPORT || requestCode == ContactListFragment.REQUEST_CONTACT_PERMISSION_TO_SAVE) {
            supportFragmentManager.findFragmentById(R.id.main_content)?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    fun getFloatingActionButton(): FloatingActionButton = findViewById(R.id.fab)

    // Options menu: one item per screen that nothing else opens
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.menu_backup -> {
            startActivity(Intent(this, BackupActivity::class.java))
            true
        }
        // Both items open the same settings screen; the extra is true only for the voice
        // responder, so button shortcuts send false.
        R.id.menu_button_shortcuts, R.id.menu_voice_responder -> {
            startActivity(Intent(this, SettingsActivity::class.java)
                .putExtra(SettingsActivity.EXTRA_VOICE_RESPONDER, item.itemId == R.id.menu_voice_responder))
            true
        }
        R.id.menu_record_ptt -> {
            startActivity(Intent(this, RecordPttSettingsActivity::class.java))
            true
        }
        R.id.menu_schedule -> {
            startActivity(Intent(this, ScheduleActivity::class.java))
            true
        }
        R.id.menu_monitoring -> {
            // The picked address comes back in onActivityResult under REQUEST_MONITORED_EMPLOYEE.
            startActivityForResult(Intent(this, EntryPickerActivity::class.java), REQUEST_MONITORED_EMPLOYEE)
            true
        }
        else -> super.onOptionsItemSelected(item)
    }
}

/**
 * onActivityResult tells the picker's result from the update flow's only by requestCode, so this
 * has to differ from AppUpdateUtil.REQUEST_CODE_FLEXIBLE_UPDATE.
 */
private const val REQUEST_MONITORED_EMPLOYEE = 12
