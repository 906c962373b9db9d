package com.motorola.ptt

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.motorola.ptt.backup.view.BackupActivity

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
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
