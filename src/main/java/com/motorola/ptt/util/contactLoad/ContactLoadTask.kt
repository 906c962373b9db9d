/*
 * Resolves, on a background thread, the contact name for a PTT address and wraps it in a Contact.
 */
package com.motorola.ptt.util.contactLoad

import android.content.Context
import com.motorola.ptt.util.AsyncTaskWrapper
import com.motorola.ptt.util.ContactUtils

/** Looks up, off the main thread, the device contact that holds a PTT address; null when none or no permission. */
open class ContactLoadTask(
    private val context: Context,
    private val hasContactsPermission: Boolean
) : AsyncTaskWrapper<String, Void, Contact>() {

    override fun doInBackground(vararg params: String?): Contact? {
        val address = params[0]
        if (!hasContactsPermission || address.isNullOrEmpty()) return null
        val name = ContactUtils.getContactName(context, address)
        // A name equal to the address is treated as no contact: if 55*100*1 comes back as
        // 55*100*1, the result is null.
        return if (name != address) Contact(name, address) else null
    }
}
