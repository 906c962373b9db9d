/*
 * Hosts one bottom bar at a time in control_bar_container and swaps it whenever a bar reports
 * cancel, so message and voice-note modes alternate. Messages and alerts are stored as events
 * through ConversationEventDAO and then sent through the dispatch stack, while a finished voice
 * note is handed to VoiceNoteAttachmentHandler. The voice-note callbacks share one recorder, so
 * they must arrive as start, then stop. The crowd items either replace the conversation content
 * with a member list or open a dialog whose onActivate callback rebuilds the menu.
 */
package com.motorola.ptt.conversation

import android.Manifest
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract
import android.view.Menu
import android.view.MenuItem
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.conversation.attachment.ui.ShareLocationActivity
import com.motorola.ptt.conversation.attachment.ui.VoiceNoteAttachmentHandler
import com.motorola.ptt.conversation.buttonbar.ui.messaging.MessageControlBar
import com.motorola.ptt.conversation.buttonbar.ui.messaging.MessageControlBarListener
import com.motorola.ptt.conversation.buttonbar.ui.vn.VoiceNoteControlBar
import com.motorola.ptt.conversation.buttonbar.ui.vn.VoiceNoteControlBarListener
import com.motorola.ptt.callmanager.crowd.CrowdCallParticipant
import com.motorola.ptt.callmanager.crowd.ParticipantStatus
import com.motorola.ptt.conversation.crowd.ui.CrowdMemberListFragment
import com.motorola.ptt.conversation.crowd.ui.CrowdSilentDialog
import com.motorola.ptt.crowd.CrowdDAO
import com.motorola.ptt.frameworks.audio.VoiceNoteRecorder
import com.motorola.ptt.notification.event.EventNotificationManager
import com.motorola.ptt.util.AddressType
import com.motorola.ptt.util.ContactUtils
import com.motorola.ptt.util.PttUtils
import com.motorola.ptt.util.contactLoad.Contact
import java.io.File

/**
 * The conversation with one address (a contact or a crowd), opened by PttUtils.openConversation:
 * its bottom bar is the message bar (message mode) or the voice-note bar (the push-to-talk modes),
 * each bar's cancel switches to the other, and its menu shares live location. For a crowd, the menu
 * also shows the crowd call's members and turns crowd calls off (offered while they are on).
 * Shown, its events are read. Opened for the call alert (alert mode, auto start), it sends the alert.
 */
class ConversationActivity : BaseActivity(), MessageControlBarListener, VoiceNoteControlBarListener,
    CrowdSilentDialog.Callback {

    /**
     * Empty when the intent lacks the extra; every DAO call, bar argument and menu check uses it,
     * and it is set before any of them can run.
     */
    private lateinit var address: String
    /**
     * One recorder per activity instance: onStartRecording starts it and onStopRecording takes its
     * file.
     */
    private val recorder = VoiceNoteRecorder()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversation)
        address = intent.getStringExtra(EXTRA_ADDRESS) ?: ""
        title = address
        // Only on first creation: after recreation the fragment manager restores the bar, and the
        // alert is not sent a second time.
        if (savedInstanceState == null) {
            val mode = intent.getIntExtra(PttUtils.EXTRA_CONVERSATION_MODE, PttUtils.MODE_PTT)
            // Every mode but message gets the voice-note bar; a missing mode extra falls back to
            // MODE_PTT, so it gets that bar too.
            showControlBar(mode != PttUtils.MODE_MESSAGE)
            if (mode == PttUtils.MODE_ALERT && intent.getBooleanExtra(PttUtils.EXTRA_AUTO_START, false)) {
                // The alert is stored as an event only after the send call has been made.
                MainApp.getInstance().ipDispatch.sendAlert(address)
                ConversationEventDAO().addOutgoingAlertEvent(this, address)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The notification is refreshed only when some event changed: with three unread events the
        // update returns 3, and on a later resume 0, so nothing is refreshed.
        if (ConversationEventDAO().markAsRead(this, address) > 0) EventNotificationManager.updateNotification(false)
    }

    private fun showControlBar(voiceNote: Boolean) {
        val bar: Fragment = if (voiceNote) {
            VoiceNoteControlBar().apply { arguments = Bundle().apply { putString(EXTRA_ADDRESS, address) } }
        } else {
            MessageControlBar.newInstance(address)
        }
        // replace keeps a single bar in the container, and commitNow attaches it before this
        // method returns.
        supportFragmentManager.beginTransaction().replace(R.id.control_bar_container, bar).commitNow()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Items are rebuilt whenever invalidateOptionsMenu runs, as in onActivate, so they follow
        // the current address type and preference.
        menu.add(Menu.NONE, R.id.menu_share_location, Menu.NONE, R.string.share_location_label)
        if (PttUtils.getAddressType(address) == AddressType.Crowd) {
            menu.add(Menu.NONE, R.id.menu_crowd_members, Menu.NONE, R.string.crowd_members_label)
            // An unset preference counts as true, so the item shows until the preference is
            // written false.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_CROWD, true)) {
                menu.add(Menu.NONE, R.id.menu_crowd_silent, Menu.NONE, R.string.warn_silence_crowd_title)
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_share_location) {
            startActivity(Intent(this, ShareLocationActivity::class.java).putExtra(EXTRA_ADDRESS, address))
            return true
        }
        if (item.itemId == R.id.menu_crowd_members) {
            showCrowdMembers()
            return true
        }
        if (item.itemId == R.id.menu_crowd_silent) {
            CrowdSilentDialog().apply { setListener(this@ConversationActivity) }.show(supportFragmentManager, TAG_CROWD_SILENT)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shows the members of this crowd's call: those the crowd store holds, pending until they join
     * (the call itself, and so their other statuses, belong to the dispatch stack).
     */
    private fun showCrowdMembers() {
        // Nothing is shown when no crowd row matches the address; true also loads the member
        // addresses.
        val crowd = CrowdDAO().getCrowd(this, address, true) ?: return
        val fragment = CrowdMemberListFragment()
        // commitNow attaches the fragment before loadMembers is handed the list.
        supportFragmentManager.beginTransaction().replace(R.id.conversation_content, fragment).commitNow()
        // Ids are list positions: members a and b with owner b become participants 0 and 1, and
        // the second is marked owner.
        fragment.loadMembers(crowd.members.mapIndexed { i, member ->
            val name = ContactUtils.getContactName(this, member)
            // A name equal to the address is taken to mean no contact; otherwise a contact URI is
            // added only when a contact id is found.
            val contact = if (name == member) null else Contact(name, member,
                ContactUtils.findContactId(this, member)?.let { ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, it) })
            CrowdCallParticipant(i.toLong(), member, name, member == crowd.ownerAddress, ParticipantStatus.Pending, contact)
        }.toMutableList())
    }

    /** Crowd calls are off: the menu drops the item that turns them off. */
    override fun onActivate() = invalidateOptionsMenu()

    override fun onSend(message: String) {
        // Stored as a text-only media event with no file and not forwarded, before it is sent.
        ConversationEventDAO().addOutgoingMediaEvent(this, address,
            ConversationEvent.EventMediaSubtype.TextOnly, null, message, false)
        MainApp.getInstance().ipDispatch.sendMessage(address, message)
    }

    override fun onCancel() = showControlBar(true)

    override fun onCancelVoiceNote() = showControlBar(false)

    override fun onStartRecording(): Boolean {
        // Without the permission it asks for it and returns false, so this press records nothing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 0)
            return false
        }
        // into the app's media folder, which the backup takes
        recorder.start(File(getExternalFilesDir(null),
            "${getString(R.string.app_name)}/voice_notes/vn_${System.currentTimeMillis()}.amr"))
        // Recording has started by here; at millis 1234 the file is voice_notes/vn_1234.amr, under
        // a folder named after the app in the external files directory.
        return true
    }

    override fun onStopRecording() {
        // When stop yields no file, nothing is sent.
        recorder.stop()?.let { VoiceNoteAttachmentHandler().sendVoiceNote(it.path, address) }
    }

    companion object {
        private const val EXTRA_ADDRESS = PttUtils.EXTRA_ADDRESS
        private const val PREF_CROWD = "preferences_crowd"
        private const val TAG_CROWD_SILENT = "crowd_silent"
    }
}
