/*
 * Classifies PTT addresses by pattern, recognises PTT key codes and opens the conversation screen
 * by class name with its extras. In the alert flow, handleTrySendAlert either shows the reason for
 * the restriction or asks for confirmation; on confirmation it calls openConversation in
 * MODE_ALERT with autoStart set. isOutsideCommunicationRestricted combines MainApp's company-wide
 * restriction switch with a contact's whitelist status.
 */
package com.motorola.ptt.util

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.contacts.model.WhitelistStatus
import com.motorola.ptt.frameworks.logger.OLog

/** PTT addresses and the actions that reach them (conversation, alert). */
object PttUtils {

    private const val TAG = "PttUtils"

    /** The conversation screen and the extras it reads. */
    const val CONVERSATION_ACTIVITY = "com.motorola.ptt.conversation.ConversationActivity"
    const val EXTRA_ADDRESS = "address"
    const val EXTRA_CONVERSATION_MODE = "extra_conversation_mode"
    const val EXTRA_AUTO_START = "extra_auto_start"

    /** Modes of [openConversation]: push to talk, alert, message. */
    const val MODE_PTT = 0
    const val MODE_ALERT = 1
    const val MODE_MESSAGE = 2

    /** A private PTT address (UFMI): three groups of digits joined by '*', e.g. 55*123*4. */
    private val UFMI = Regex("\\d+\\*\\d+\\*\\d+")

    /** A talkgroup address: '#' and digits. */
    private val TALKGROUP = Regex("#\\d+")

    /** The dedicated PTT keys of the supported devices. */
    private val PTT_KEYCODES = intArrayOf(KeyEvent.KEYCODE_HEADSETHOOK, 208, 280, 286)

    @JvmStatic
    fun isValidPttAddress(address: String?): Boolean = address != null && UFMI.matches(address.trim())

    @JvmStatic
    fun getAddressType(address: String?): AddressType = when {
        // The order decides: blank gives Unknown, a UFMI gives Private, '#' followed by digits
        // gives TalkGroup, and any other text, such as "abc", falls to Crowd.
        address.isNullOrBlank() -> AddressType.Unknown
        isValidPttAddress(address) -> AddressType.Private
        TALKGROUP.matches(address.trim()) -> AddressType.TalkGroup
        else -> AddressType.Crowd
    }

    @JvmStatic
    fun isPttKeycode(keyCode: Int, context: Context?): Boolean = keyCode in PTT_KEYCODES

    /** Opens the conversation with [address]; false when no screen could be opened. */
    @JvmStatic
    @JvmOverloads
    fun openConversation(context: Context?, address: String?, mode: Int = MODE_PTT, autoStart: Boolean = false): Boolean {
        // A null context or an empty address returns false without trying to start anything.
        if (context == null || address.isNullOrEmpty()) return false
        // The screen is named by string, so a missing screen only shows up as the
        // ActivityNotFoundException caught below.
        val intent = Intent().setClassName(context, CONVERSATION_ACTIVITY)
            .putExtra(EXTRA_ADDRESS, address)
            .putExtra(EXTRA_CONVERSATION_MODE, mode)
            .putExtra(EXTRA_AUTO_START, autoStart)
        // Outside a screen (the headset key) the conversation opens in a task of its own.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            // True means the start request was made; the screen itself opens afterwards.
            true
        } catch (e: ActivityNotFoundException) {
            OLog.e(TAG, "No conversation screen: $e")
            false
        }
    }

    /** True when company communication is restricted and [status] does not say the target is whitelisted. */
    @JvmStatic
    fun isOutsideCommunicationRestricted(status: WhitelistStatus?): Boolean =
        MainApp.isCompanyCommunicationRestricted() && status != WhitelistStatus.WHITELISTED

    @JvmStatic
    fun showCommunicationRestrictedDialog(activity: Activity, @StringRes message: Int): Dialog =
        AlertDialog.Builder(activity)
            .setTitle(R.string.communication_restricted_title)
            .setMessage(message)
            .setPositiveButton(R.string.ok_label, null)
            .show()

    /** Asks to confirm, then opens the conversation with [address] to send it an alert. */
    @JvmStatic
    fun showCallAlertDialog(activity: Activity, address: String): Dialog =
        AlertDialog.Builder(activity)
            .setTitle(R.string.call_alert_title)
            .setMessage(activity.getString(R.string.call_alert_message, ContactUtils.getContactName(activity, address)))
            .setNegativeButton(R.string.cancel_label, null)
            .setPositiveButton(R.string.ok_label) { _, _ -> openConversation(activity, address, MODE_ALERT, true) }
            .show()

    /** A private alert: blocked with the reason when the target is outside the allowed communication. */
    @JvmStatic
    fun handleTrySendAlert(activity: Activity?, fragmentManager: FragmentManager?, address: String, status: WhitelistStatus?) {
        if (activity == null) return
        if (isOutsideCommunicationRestricted(status)) {
            // A null status, or one without a stringResource, shows nothing, and no alert is sent
            // either.
            status?.stringResource?.let { showCommunicationRestrictedDialog(activity, it) }
        } else {
            // Reached when communication is not restricted or the target is whitelisted; the
            // dialog names the contact, falling back to the address.
            showCallAlertDialog(activity, address)
        }
    }
}
