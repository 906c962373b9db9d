/*
 * Checks the name and address on save, then writes on a plain background thread and finishes at
 * once with RESULT_OK, without waiting for the write. An edit is a delete followed by a new save:
 * the contact found for the original address is removed, then a contact with the typed values is
 * saved.
 */
package com.motorola.ptt.contacts.view

import android.content.ContentUris
import android.os.Bundle
import android.provider.ContactsContract
import android.widget.Button
import android.widget.EditText
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.util.ContactUtils
import com.motorola.ptt.util.PttUtils

/**
 * The in-app contact editor, used when no contacts application is installed: a new contact, or the
 * contact of the extras "address" and "name", saved to the device's contacts.
 */
class EditContactActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_contact)
        val originalAddress = intent.getStringExtra("address")
        val nameView = findViewById<EditText>(R.id.edit_text_name)
        val addressView = findViewById<EditText>(R.id.edit_text_address)
        // Filled only on first creation, so text typed before a rotation is kept by the views' own
        // saved state.
        if (savedInstanceState == null) {
            nameView.setText(intent.getStringExtra("name"))
            addressView.setText(originalAddress)
        }
        setTitle(if (originalAddress == null) R.string.add_contact else R.string.edit_contact)
        findViewById<Button>(R.id.button_save).setOnClickListener {
            val name = nameView.text.toString().trim()
            val address = addressView.text.toString().trim()
            when {
                name.isEmpty() -> nameView.error = getString(R.string.edit_contact_name_required)
                // The address passes if it is a valid PTT address or, failing that, of TalkGroup
                // type; nothing is written unless it passes.
                !PttUtils.isValidPttAddress(address) && PttUtils.getAddressType(address) != com.motorola.ptt.util.AddressType.TalkGroup ->
                    addressView.error = getString(R.string.edit_contact_invalid_address)
                else -> {
                    // Uses the application context because the thread keeps running after this
                    // activity finishes.
                    val context = applicationContext
                    Thread {
                        // If the original address finds no contact, nothing is deleted and the
                        // save only adds one.
                        originalAddress?.let { ContactUtils.findContactId(context, it) }?.let {
                            context.contentResolver.delete(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, it), null, null)
                        }
                        ContactUtils.saveContact(context, name, address)
                    }.start()
                    setResult(RESULT_OK)
                    finish()
                }
            }
        }
    }
}
