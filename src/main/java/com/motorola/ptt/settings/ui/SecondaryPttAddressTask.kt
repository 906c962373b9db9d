/*
 * Resolves the secondary PTT address through ContactLoadTask and writes the outcome into the
 * settings fragment's summary: the contact's name when one was found, else the raw address, along
 * with the address itself.
 */
package com.motorola.ptt.settings.ui

import androidx.fragment.app.FragmentActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.util.contactLoad.Contact
import com.motorola.ptt.util.contactLoad.ContactLoadTask

/** Shows the name of the contact or talkgroup of the secondary PTT address, or the address itself. */
class SecondaryPttAddressTask(
    private val fragment: PttVoiceResponderSettingsFragment,
    private val address: String?,
    hasContactsPermission: Boolean,
    activity: FragmentActivity?
) : ContactLoadTask(activity ?: MainApp.getInstance(), hasContactsPermission) {

    override fun onPostExecute(result: Contact?) {
        // The result arrives after the lookup, when the fragment may already be gone; in that case
        // nothing is written.
        if (fragment.isAdded) {
            fragment.updateSecondaryPttSummary(result?.name ?: address, address)
        }
    }
}
