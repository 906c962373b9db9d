/*
 * Checks the permission on the caller's thread, then queues each run on one shared background
 * thread, one run after another. A run reads all phone numbers, asks ProfileRepository which ones
 * are discovered, records the matching device contacts through NewContactDAO and requests their
 * profiles.
 */
package com.motorola.ptt.contacts.discovery

import android.Manifest
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import com.motorola.ptt.MainApp
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.repository.ProfileRepository
import com.motorola.ptt.util.ContactUtils
import java.util.concurrent.Executors

/**
 * Finds which of my phone contacts use the service: sends their numbers to the discovery server,
 * marks those it finds as new contacts and fetches their profiles.
 */
class ContactDiscoveryManager private constructor() {

    fun runContactDiscovery() {
        val context = MainApp.getInstance()
        // Ends before anything is queued, since the contacts query needs this permission.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            OLog.d(TAG, "No contacts permission: nothing to discover")
            return
        }
        executor.execute {
            val numbers = mutableListOf<String>()
            context.contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null)?.use {
                // Null numbers are skipped; a number stored on several contacts is added once for
                // each.
                while (it.moveToNext()) it.getString(0)?.let { n -> numbers.add(n) }
            }
            val repository = ProfileRepository(context)
            // A null discovery result ends the run with nothing marked or fetched.
            val found = repository.discover(numbers)?.map { Profile(it) } ?: return@execute
            OLog.d(TAG, "Discovered ${found.size} of ${numbers.size} contacts")
            // The contacts found are marked new, each once
            val newContactDAO = NewContactDAO()
            val marked = newContactDAO.getAllNewContacts(context)
            // Profiles whose ufmi matches no device contact are dropped, repeats are removed and
            // ids already stored are skipped. For example, ids 5, 5 and 8 with 8 already stored
            // insert only 5, so a rerun adds nothing twice.
            found.mapNotNull { ContactUtils.findContactId(context, it.ufmi) }.distinct()
                .filter { it !in marked }.forEach { newContactDAO.addNewContact(context, it) }
            repository.getProfiles(found)
        }
    }

    companion object {
        private const val TAG = "ContactDiscoveryManager"
        private val executor = Executors.newSingleThreadExecutor()
        private val instance = ContactDiscoveryManager()

        @JvmStatic
        fun getInstance(): ContactDiscoveryManager = instance
    }
}
