package com.motorola.ptt

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.motorola.ptt.accounts.AccountHelper
import com.motorola.ptt.authenticator.AuthenticatorActivity
import com.motorola.ptt.backup.view.BackupActivity
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.AppUpdateUtil

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an account, sign in first.
        if (AccountHelper.getCurrentAccount(this) == null) {
            startActivity(Intent(this, AuthenticatorActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        appUpdateUtil.initAppUpdaterAndCheckForUpdate()
    }

    // In-app update: the check at start, the install prompt once a download has finished
    private val appUpdateUtil by lazy { AppUpdateUtil(this) }

    override fun onResume() {
        super.onResume()
        appUpdateUtil.readyToInstall()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == AppUpdateUtil.REQUEST_CODE_FLEXIBLE_UPDATE) {
            OLog.i(AppUpdateUtil.TAG, "Update flow result: $resultCode")
        }
    }

    override fun onDestroy() {
        appUpdateUtil.dismissProgressDialog()
        super.onDestroy()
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
        else -> super.onOptionsItemSelected(item)
    }
}
