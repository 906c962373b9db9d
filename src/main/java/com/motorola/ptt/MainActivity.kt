package com.motorola.ptt

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.motorola.ptt.entry.ui.ContactListFragment
import com.motorola.ptt.entry.ui.FloatingActionButtonHandler

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        showContactsTab()
    }

    // contacts: the contacts tab, which gives the floating action button its icon, description and action
    private fun showContactsTab() {
        if (supportFragmentManager.findFragmentById(R.id.main_content) == null) {
            supportFragmentManager.beginTransaction().replace(R.id.main_content, ContactListFragment()).commitNow()
        }
        val handler = supportFragmentManager.findFragmentById(R.id.main_content) as? FloatingActionButtonHandler ?: return
        getFloatingActionButton().apply {
            setImageResource(handler.floatingActionButtonIcon)
            contentDescription = getString(handler.floatingActionButtonDescription)
            setOnClickListener { handler.onFloatingActionButtonClicked() }
        }
    }

    // contacts: the tab asks through the activity to import and save company contacts, so the results go on to it
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        supportFragmentManager.findFragmentById(R.id.main_content)?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    // The options menu: one item per screen that no other screen opens
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        else -> super.onOptionsItemSelected(item)
    }

    fun getFloatingActionButton(): FloatingActionButton = findViewById(R.id.fab)
}
