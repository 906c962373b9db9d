/*
 * Reads and writes device contacts through the contacts provider, matching a PTT address against
 * the phone-number column. getContactName and findContactId query that column. saveContact inserts
 * a new contact in one batch. addContact starts the same insert intent that hasContactApplication
 * resolves, or the in-app editor when nothing resolves it.
 */
package com.motorola.ptt.util

import android.Manifest
import android.app.Activity
import android.content.ContentProviderOperation
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import com.motorola.ptt.MainApp
import com.motorola.ptt.contacts.view.EditContactActivity

/** The device's contacts: PTT addresses are kept as the contacts' phone numbers. */
object ContactUtils {

    /** The name of the contact holding [address], or the address itself when none (or no access). */
    @JvmStatic
    fun getContactName(context: Context, address: String?): String {
        // A null or empty address gives an empty string, not the address.
        if (address.isNullOrEmpty()) return ""
        // Without READ_CONTACTS the provider refuses the query, so the address is returned as it
        // is.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return address
        }
        return try {
            // The match is exact text, and the first matching row's name wins. A null cursor or an
            // empty result yields the address.
            context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME),
                ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?", arrayOf(address), null
            )?.use { if (it.moveToFirst()) it.getString(0) else null } ?: address
        } catch (e: Exception) {
            // Any provider failure falls back to the address, so callers always receive text they
            // can display.
            address
        }
    }

    /** The id of the device contact holding [address], or null. */
    @JvmStatic
    fun findContactId(context: Context, address: String): Long? =
        context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, arrayOf(ContactsContract.CommonDataKinds.Phone.CONTACT_ID),
            ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?", arrayOf(address), null
        )?.use { if (it.moveToFirst()) it.getLong(0) else null }

    /** Saves a device contact named [name] whose number is the PTT [address]. */
    @JvmStatic
    fun saveContact(context: Context, name: String, address: String) {
        // The first operation creates a raw contact with no account. The name and number rows
        // refer to it through back-reference 0, which resolves to the id that the first operation
        // produces, so it must stay first in the list.
        val ops = arrayListOf(
            ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build(),
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build(),
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, address).build()
        )
        // The operations run in list order, and any exception from applyBatch reaches the caller.
        context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
    }

    private fun insertIntent() = Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI)

    /** Whether a contacts application can insert and edit contacts. */
    @JvmStatic
    fun hasContactApplication(): Boolean =
        insertIntent().resolveActivity(MainApp.getInstance().packageManager) != null

    /** Opens the contacts application's new-contact screen, or the in-app editor when there is none. */
    @JvmStatic
    fun addContact(activity: Activity) {
        // The external app is used only when something resolves ACTION_INSERT for contacts.
        if (hasContactApplication()) {
            activity.startActivity(insertIntent())
        } else {
            activity.startActivity(Intent(activity, EditContactActivity::class.java))
        }
    }
}
