/*
 * Puts the backup fragment straight into the content view; the activity has no layout of its own.
 */
package com.motorola.ptt.backup.view

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Hosts the backup screen, opened from the main screen's menu.
 */
class BackupActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skipped on recreation because the restored fragment already exists; adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(android.R.id.content, BackupFragment())
                    .commit()
        }
    }
}
