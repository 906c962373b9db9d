package com.motorola.ptt.contacts.discovery

import android.Manifest
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import com.motorola.ptt.MainApp
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.repository.ProfileRepository
import java.util.concurrent.Executors

/**
 * Finds which of my phone contacts use the service: sends their numbers to the discovery server and
 * fetches the profiles of those it finds.
 */
class ContactDiscoveryManager private constructor() {

    fun runContactDiscovery() {
        val context = MainApp.getInstance()
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            OLog.d(TAG, "No contacts permission: nothing to discover")
            return
        }
        executor.execute {
            val numbers = mutableListOf<String>()
            context.contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null)?.use {
                while (it.moveToNext()) it.getString(0)?.let { n -> numbers.add(n) }
            }
            val repository = ProfileRepository(context)
            val found = repository.discover(numbers)?.map { Profile(it) } ?: return@execute
            OLog.d(TAG, "Discovered ${found.size} of ${numbers.size} contacts")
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
