/*
 * Both steps run on ContactRepository's shared executor. pending carries the filtered list from
 * the import to the save, and it is volatile because different threads write and read it.
 */
package com.motorola.ptt.contacts.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.MainApp
import com.motorola.ptt.contacts.repository.ContactRepository
import com.motorola.ptt.contacts.repository.ContactRepository.CompanyContact
import com.motorola.ptt.util.ContactUtils
import com.motorola.ptt.util.PttUtils

/**
 * Imports the company's contacts: [importContacts] fetches them and tells how many are not yet among the
 * device's contacts (-1 on error); [saveContacts] then saves those to the device's contacts.
 */
class ContactViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = ContactRepository(MainApp.getInstance())

    private val newContacts = MutableLiveData<Long>()
    val numberOfNewContacts: LiveData<Long> get() = newContacts

    @Volatile
    private var pending: List<CompanyContact> = emptyList()

    fun importContacts() = ContactRepository.execute {
        val contacts = repository.getCompanyContacts()
        if (contacts == null) {
            pending = emptyList()
            newContacts.postValue(-1L)
        } else {
            val context = MainApp.getInstance()
            // Keeps entries with a valid address that is not yet on the device, one per address.
            // For example, A, A and B with B already saved leave [A] and post 1.
            pending = contacts.filter {
                it.address != null && PttUtils.isValidPttAddress(it.address) && ContactUtils.findContactId(context, it.address) == null
            }.distinctBy { it.address }
            newContacts.postValue(pending.size.toLong())
        }
    }

    fun saveContacts() {
        // Takes and clears the list before queuing, so a second call saves nothing until the next
        // import.
        val contacts = pending
        pending = emptyList()
        val context = MainApp.getInstance()
        ContactRepository.execute {
            // A missing name falls back to the address; the !! holds because the import dropped
            // null addresses.
            contacts.forEach { ContactUtils.saveContact(context, it.name ?: it.address!!, it.address!!) }
        }
    }
}
