package com.motorola.ptt.notification.event

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.conversation.ConversationEvent
import com.motorola.ptt.conversation.NewEvent
import com.motorola.ptt.crowd.CrowdDAO
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.notification.CallEventNotificationManager
import com.motorola.ptt.notification.NotificationAddressHandlerService
import com.motorola.ptt.util.ContactUtils
import org.jetbrains.anko.doAsync

/**
 * Handles the notification manager instance for Event-type notification
 */
object EventNotificationManager : CallEventNotificationManager() {

    private const val CHANNEL_DEFAULT_ID = "channel_default_id"
    private const val CHANNEL_MISSED_CALLS_ID = "channel_missed_calls_id"
    internal const val NOTIFICATION_EVENT_ID = 1000
    private const val NOTIFICATION_NO_SPACE = 1001
    private const val SOUND_INTERVAL: Long = 200     //In milliseconds

    /**
     * Exposed as a plain static field for Java callers. canPlaySound measures the 200 ms gap from
     * it, and nothing in this object writes it.
     */
    @JvmField
    var mLastSoundPlayedTime: Long = 0

    private val TAG = javaClass.simpleName

    private fun isSameAddress(list: List<NewEvent>): Boolean {
        var isSame = true

        // An empty list is treated as same-address.
        if (list.isEmpty()) {
            return true
        }

        val address = list[0].address
        // The iteration starts at index 1 because element 0 is the reference address. The loop
        // stops at the first mismatch.
        val listIterator = list.listIterator(1)
        while (listIterator.hasNext() && isSame) {
            isSame = address == listIterator.next().address
        }

        return isSame
    }


    /**
     * Creates and shows an error notification if the Conversation Message download fails.
     *
     * @param conversationAddress
     */
    fun notifyDownloadFailed(conversationAddress: String) {
        val ctx = MainApp.getInstance()
        val intent = Intent(ctx, NotificationAddressHandlerService::class.java)
        // The address travels with the tap so the handler service can open the failing
        // conversation.
        intent.putExtra("address", conversationAddress)
        // Extras are ignored when PendingIntents are compared, so the request code is the address's:
        // each address keeps its own PendingIntent and its own extras.
        val pendingIntent = PendingIntent.getService(ctx, conversationAddress.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val builderError = NotificationCompat.Builder(ctx,
                CHANNEL_DEFAULT_ID).run {
            setContentTitle(ctx.getString(R.string.storage_insufficient_title))
            setSmallIcon(R.drawable.ic_notif_error)
            setColor(ContextCompat.getColor(ctx, R.color.theme_color))
            setContentText(ctx.getString(R.string.storage_insufficient_message))
            setContentIntent(pendingIntent)
            setAutoCancel(true)
        }

        // The fixed id NOTIFICATION_NO_SPACE means repeated download failures replace one
        // notification instead of stacking.
        doNotify(NOTIFICATION_NO_SPACE, builderError.build())
    }

    /**
     * Given a list of events in the same conversation, builds a Grouped notification for then. If all the events
     * belong to the same address they'll be merged under an Inbox Style notification as they might be coming from the
     * same originator. Otherwise they'll be displayed in a generic grouped notification.
     *
     * @param newEvents list of events to be processed.
     * @param applicationContext context, used mostly to request resources and translation strings.
     *
     * @return a notification builder
     */
    internal fun buildGroupedNotifications(newEvents: List<NewEvent>, applicationContext: Context): NotificationCompat.Builder {
        // An empty list counts as same-address, and that path reads newEvents[0], so callers must
        // pass at least one event.
        return if (isSameAddress(newEvents)) buildSameAddressGroupedNotifications(newEvents, applicationContext)
        else buildMixedAddressGroupedNotifications(newEvents, applicationContext)
    }

    /**
     * Builds Grouped notification for a list of events from the same address. All the events are formatted/parsed
     * and merged under an InboxStyle (1 event corresponds to 1 line of text in the notification)
     *
     * @param newEvents list of events to process
     * @param context Context, used by the builder to translate resources strings
     *
     * @return a notification builder, with all events in the list already rendered.
     */
    private fun buildSameAddressGroupedNotifications(newEvents: List<NewEvent>, context: Context): NotificationCompat.Builder {
        val style = NotificationCompat.InboxStyle()

        // Goes through events and add them to Inbox
        newEvents.forEach {
            val contentText = getContentText(context, it)
            // Non-control crowd events come from a member, so the line is prefixed with that
            // member's name. Control events already describe the change themselves.
            if (it.isCrowd && it.type != ConversationEvent.EventType.Control) {
                // Missed calls Title are: "<call type> crowd call", only parsed as regular events
                val contactName = ContactUtils.getContactName(context, it.originatorAddress)
                val contentFormat = context.getString(R.string.conversation_incoming_notification_format)
                val contentAdjusted = String.format(contentFormat, contactName, contentText)
                style.addLine(contentAdjusted)
            } else {
                style.addLine(contentText)
            }
        }

        // Builds the big icon for the notification : crowd - group icon ; PTT - contact pic
        val firstElement = newEvents[0]
        val address = firstElement.address
        val contentTitle : String
        val largeIcon : Bitmap?
        if (firstElement.isCrowd) {
            contentTitle = getCrowdAlias(context, firstElement.address)
            largeIcon = getLargeIconForDrawable(context, R.drawable.ic_menu_group_call)
        } else {
            contentTitle = ContactUtils.getContactName(context, address)
            largeIcon = getContactThumbnailPhoto(context, Profile(firstElement.address, contentTitle))
        }

        // Builds title for the notification : just how many events and from what app
        val summaryMsg = context.getString(R.string.notif_queued_event, newEvents.size, context.getString(R.string.app_name))

        val intent = Intent(context, NotificationAddressHandlerService::class.java)
        intent.putExtra("address", address)
        val pendingIntent = PendingIntent.getService(context, address.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT)

        return NotificationCompat.Builder(context, CHANNEL_DEFAULT_ID).run {
            setContentTitle(contentTitle)
            setContentText(summaryMsg)
            setLargeIcon(largeIcon)
            setSmallIcon(R.drawable.ic_notif_actions)
            setStyle(style)
            // The badge count equals the number of inbox lines added above.
            setNumber(newEvents.size)
            // Grouping key is the display title, so events titled the same contact or crowd alias
            // share one group.
            setGroup(contentTitle)
            setContentIntent(pendingIntent)
        }
    }

    /**
     * Builds Grouped notification for a list of events from different addresses. All the events are formatted/parsed
     * and merged under an InboxStyle (1 event corresponds to 1 line of text in the notification)
     *
     * @param newEvents list of events to process
     * @param context Context, used by the builder to translate resources strings
     *
     * @return a notification builder, with all events in the list already rendered.
     */
    private fun buildMixedAddressGroupedNotifications(newEvents: List<NewEvent>, context: Context): NotificationCompat.Builder {
        val style = NotificationCompat.InboxStyle()

        // Goes through events and add them to Inbox
        newEvents.forEach {
            var participantAddress : String
            if (!it.isCrowd) {
                // return contact name if it's a peer private conversation
                participantAddress = ContactUtils.getContactName(context, it.address)
            } else if (it.type == ConversationEvent.EventType.Control) {
                // crowds missed calls ring only for the group address, control events will always
                // use the group address aliases
                participantAddress = getCrowdAlias(context, it.address)
            } else {
                // ring crowds missed calls will have both peer address and crowd address aliases
                val crowdGroupPtt = context.getString(R.string.conversation_incoming_group_notification_format)
                // Crowd member events show both the crowd alias and the originator's name. The
                // result is then wrapped again below with the content text.
                participantAddress = String.format(crowdGroupPtt, getCrowdAlias(context, it.address), ContactUtils.getContactName(context, it.originatorAddress))
            }
            val contentText = getContentText(context, it)
            val contentFormat = context.getString(R.string.conversation_incoming_notification_format)
            // Every line here gets the "name + content" format, because the title cannot identify
            // a single sender.
            participantAddress = String.format(contentFormat, participantAddress, contentText)
            style.addLine(participantAddress)
        }

        // Builds title for the notification : just how many events and from what app
        val summaryMsg = context.getString(R.string.notif_queued_event, newEvents.size, context.getString(R.string.app_name))
        val intent = Intent(context, NotificationAddressHandlerService::class.java)
        // This intent carries no "address" extra, so it gets a request code of its own.
        val pendingIntent = PendingIntent.getService(context, NOTIFICATION_EVENT_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        return NotificationCompat.Builder(context, CHANNEL_DEFAULT_ID).run {
            setContentTitle(summaryMsg)
            setStyle(style)
            setSmallIcon(R.drawable.ic_notif_actions)
            setNumber(newEvents.size)
            setContentIntent(pendingIntent)
        }
    }

    /**
     * Creates a notification for a single event. After parsing the notification should contain all
     * the relevant info about the event (i.e: from, type, duration).
     *
     * @param newEvent the event to build the notification from
     * @param context Context, used by the builder to translate resources strings
     *
     * @return a builder with all the required info from the event already loaded, based on its type
     */
    internal fun buildSingleEventNotification(newEvent: NewEvent, context: Context): NotificationCompat.Builder {
        val address = newEvent.address
        var contentTitle = ""
        var contentText = getContentText(context, newEvent)
        var contentIcon: Bitmap? = null

        // Builds the big icon for the notification : crowd - group icon ; PTT - contact pic
        if (newEvent.isCrowd) {
            contentTitle = getCrowdAlias(context, newEvent.address)
            contentIcon = getLargeIconForDrawable(context, R.drawable.ic_menu_group_call)

            // Only control events keep the bare content text. Other crowd events are prefixed with
            // the originator's name, since the title shows only the crowd alias.
            if (newEvent.type != ConversationEvent.EventType.Control) {
                // Missed calls Title are: "<call type> crowd call", only parsed as regular events
                val contactName = ContactUtils.getContactName(context, newEvent.originatorAddress)
                val contentFormat = context.getString(R.string.conversation_incoming_notification_format)
                contentText = String.format(contentFormat, contactName, contentText)
            }
        } else {
            contentTitle = ContactUtils.getContactName(context, address)
            contentIcon = getContactThumbnailPhoto(context, Profile(newEvent.address, contentTitle))
        }

        val intent = Intent(context, NotificationAddressHandlerService::class.java)

        intent.putExtra("address", address)
        val pendingIntent = PendingIntent.getService(context, address.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(context, CHANNEL_DEFAULT_ID).run {
            setContentTitle(contentTitle)
            setLargeIcon(contentIcon)
            // Missed events get a distinct small icon. All other events use the regular actions
            // icon.
            setSmallIcon(if (newEvent.isMissed) R.drawable.ic_notif_missed_actions else R.drawable.ic_notif_actions)
            setContentText(contentText)
            setContentIntent(pendingIntent)
        }
    }


    internal fun getNotificationType(newEvent: NewEvent): EventNotificationType {
        // Stays DO_NOT_NOTIFY when the type is null, for answered calls, and for types not listed
        // below.
        var notificationType = EventNotificationType.DO_NOT_NOTIFY

        val eventType = newEvent.type
        if (eventType != null) {
            val eventSubtype = newEvent.subtype
            when (eventType) {
                ConversationEvent.EventType.Call ->
                    if (newEvent.isMissed) {
                        notificationType = getCallNotificationType(eventSubtype)
                    }
                ConversationEvent.EventType.Media ->
                    notificationType = getMediaType(eventSubtype)
                ConversationEvent.EventType.Control ->
                    notificationType = getControlNotificationType(newEvent)
                ConversationEvent.EventType.Alert ->
                    notificationType = if (newEvent.isMissed) EventNotificationType.MISSED_ALERT else EventNotificationType.INCOMING_ALERT
                ConversationEvent.EventType.Location ->
                    notificationType = EventNotificationType.LOCATION
                ConversationEvent.EventType.LiveLocation ->
                    notificationType = EventNotificationType.LIVE_LOCATION
                else -> { }
            }
        }

        return notificationType
    }

    private fun getMediaType(eventSubtype: Int): EventNotificationType {
        // eventSubtype is used as an ordinal into EventMediaSubtype, so it must lie in 0 until
        // values().size; any other value throws instead of falling back to DO_NOT_NOTIFY.
        return when (ConversationEvent.EventMediaSubtype.values()[eventSubtype]) {
            ConversationEvent.EventMediaSubtype.VoiceNote, ConversationEvent.EventMediaSubtype.AutoVoiceNotes -> EventNotificationType.VOICE_NOTE
            ConversationEvent.EventMediaSubtype.TextOnly -> EventNotificationType.MESSAGE
            ConversationEvent.EventMediaSubtype.Image -> EventNotificationType.IMAGE
            ConversationEvent.EventMediaSubtype.File -> EventNotificationType.FILE
            ConversationEvent.EventMediaSubtype.Contact -> EventNotificationType.CONTACT
        }
    }

    private fun getCallNotificationType(eventSubtype: Int): EventNotificationType {
        // eventSubtype is an ordinal into EventCallSubtype and must be in range, or values()
        // indexing throws.
        return when (ConversationEvent.EventCallSubtype.values()[eventSubtype]) {
            ConversationEvent.EventCallSubtype.Private -> EventNotificationType.MISSED_PTT
            ConversationEvent.EventCallSubtype.FullDuplex -> EventNotificationType.MISSED_FULL_DUPLEX
            ConversationEvent.EventCallSubtype.Crowd -> EventNotificationType.MISSED_CROWD
            ConversationEvent.EventCallSubtype.Talkgroup -> EventNotificationType.MISSED_TALKGROUP
        }
    }

    private fun getControlNotificationType(newEvent: NewEvent): EventNotificationType {
        val originatorAddress = newEvent.originatorAddress
        var notificationType = EventNotificationType.DO_NOT_NOTIFY
        // Control events without an originator never notify, because isLocal cannot be decided
        // without one.
        if (!TextUtils.isEmpty(originatorAddress)) {
            val controlEventType = ConversationEvent.EventControlSubtype.valueOf(newEvent.subtype)
            // isLocal means the event originated from this device's own dispatch id.
            val isLocal = originatorAddress == MainApp.getInstance().ipDispatch.dispatchId

            when (controlEventType) {
                ConversationEvent.EventControlSubtype.CrowdCallAliasChanged -> {
                    // Portal is checked before isLocal here, so a portal rename notifies even when
                    // the local dispatcher is the originator. A local non-portal rename stays
                    // DO_NOT_NOTIFY.
                    notificationType = when {
                        newEvent.isFromPortal -> EventNotificationType.RENAMED_CROWD_PORTAL
                        !isLocal -> EventNotificationType.RENAMED_CROWD
                        else -> notificationType
                    }
                }
                ConversationEvent.EventControlSubtype.CrowdCallDeleted -> {
                    notificationType =
                        when {
                            newEvent.isFromPortal -> EventNotificationType.DELETED_CROWD_PORTAL
                            !isLocal -> EventNotificationType.DELETED_CROWD
                            else -> notificationType
                        }
                }
                ConversationEvent.EventControlSubtype.CrowdCallJoined -> {
                    notificationType =
                        when {
                            newEvent.isFromPortal -> EventNotificationType.JOINED_CROWD_PORTAL
                            !isLocal -> EventNotificationType.JOINED_CROWD
                            else -> notificationType
                        }
                }
                ConversationEvent.EventControlSubtype.CrowdCallUserRemoved -> {
                    notificationType =
                        when {
                            // For removal the order is reversed: a local originator wins over the
                            // portal flag. A non-local, non-portal removal produces no
                            // notification.
                            isLocal -> EventNotificationType.USER_REMOVED_CROWD
                            newEvent.isFromPortal -> EventNotificationType.USER_REMOVED_CROWD_PORTAL
                            else -> notificationType
                        }
                }
                ConversationEvent.EventControlSubtype.CrowdCallUserAdded -> {
                    notificationType =
                        when {
                            // Same order as removal: local first, then portal, otherwise
                            // DO_NOT_NOTIFY.
                            isLocal -> EventNotificationType.USER_ADDED_CROWD
                            newEvent.isFromPortal -> EventNotificationType.USER_ADDED_CROWD_PORTAL
                            else -> notificationType
                        }
                }
                else -> OLog.v(TAG, "Unknown event")
            }
        }
        return notificationType
    }

    private fun getOwnerName(context: Context, newEvent: NewEvent): String {
        val crowdDAO = CrowdDAO()

        // A deleted crowd may already be gone; the event's originator names the owner then.
        val crowd = crowdDAO.getCrowd(context, newEvent.crowdId, false)
        return ContactUtils.getContactName(context, crowd?.ownerAddress ?: newEvent.originatorAddress)
    }

    internal fun canPlaySound(): Boolean {
        // The comparison is strictly greater than SOUND_INTERVAL. If the last sound played at 1000
        // ms, a call at 1200 returns false and a call at 1201 returns true. Starting from 0, the
        // first call returns true.
        return (System.currentTimeMillis() - mLastSoundPlayedTime > SOUND_INTERVAL)
    }

    private fun getContentText(context: Context, newEvent: NewEvent): String {
        var contentText: String

        // This recomputes the type from the event on every call, so it always agrees with
        // getNotificationType. DO_NOT_NOTIFY and unknown types yield an empty string.
        when (val notificationType = getNotificationType(newEvent)) {
            EventNotificationType.IMAGE -> contentText = context.getString(R.string.conversation_image)
            EventNotificationType.FILE -> contentText = context.getString(R.string.conversation_file)
            // Message text is shown inside literal double quotes.
            EventNotificationType.MESSAGE -> contentText = "\"" + newEvent.media.text + "\""
            EventNotificationType.VOICE_NOTE -> contentText = context.getString(R.string.conversation_voice_note)
            EventNotificationType.LOCATION -> contentText = context.getString(R.string.conversation_location)
            EventNotificationType.LIVE_LOCATION -> contentText = context.getString(R.string.conversation_live_location)
            EventNotificationType.CONTACT -> contentText = context.getString(R.string.conversation_contact)
            EventNotificationType.MISSED_PTT -> contentText = context.getString(R.string.conversation_incoming_missed_ptt)
            EventNotificationType.MISSED_CROWD -> contentText = context.getString(R.string.conversation_missed_crowd_call)
            EventNotificationType.MISSED_TALKGROUP -> contentText = context.getString(R.string.conversation_incoming_missed_tg)
            EventNotificationType.MISSED_FULL_DUPLEX -> contentText = context.getString(R.string.conversation_incoming_missed_full_duplex)
            EventNotificationType.MISSED_ALERT -> contentText = context.getString(R.string.conversation_incoming_missed_alert)
            EventNotificationType.INCOMING_ALERT -> contentText = context.getString(R.string.conversation_alert)
            // Non-portal crowd changes name the crowd owner. The owner comes from a CrowdDAO
            // lookup run on the calling thread.
            EventNotificationType.RENAMED_CROWD -> contentText = context.getString(R.string.conversation_crowd_changed_alias, getOwnerName(context, newEvent), newEvent.controlMessageData)
            EventNotificationType.JOINED_CROWD -> contentText = context.getString(R.string.conversation_crowd_created, getOwnerName(context, newEvent))
            EventNotificationType.DELETED_CROWD -> contentText = context.getString(R.string.conversation_crowd_deleted, getOwnerName(context, newEvent))
            EventNotificationType.USER_REMOVED_CROWD -> contentText = context.getString(R.string.conversation_crowd_removed_you)
            EventNotificationType.USER_ADDED_CROWD -> contentText = context.getString(R.string.conversation_crowd_added_you)
            EventNotificationType.RENAMED_CROWD_PORTAL -> contentText = context.getString(R.string.conversation_crowd_changed_alias_portal, newEvent.controlMessageData)
            // Portal variants name the crowd alias or the originator instead of the owner.
            EventNotificationType.JOINED_CROWD_PORTAL -> contentText = context.getString(R.string.conversation_crowd_created_portal, getCrowdAlias(context, newEvent.address))
            EventNotificationType.DELETED_CROWD_PORTAL -> contentText = context.getString(R.string.conversation_crowd_deleted_portal, getCrowdAlias(context, newEvent.address))
            EventNotificationType.USER_REMOVED_CROWD_PORTAL -> contentText = context.getString(R.string.conversation_crowd_removed_portal, ContactUtils.getContactName(context, newEvent.originatorAddress))
            EventNotificationType.USER_ADDED_CROWD_PORTAL -> contentText = context.getString(R.string.conversation_crowd_added_portal, ContactUtils.getContactName(context, newEvent.originatorAddress))
            else -> {
                OLog.v(TAG, "Unknown event")
                contentText = EMPTY_STRING
            }
        }

        return contentText
    }

    fun updateNotification() {
        // The no-argument form always requests sound. canPlaySound can still suppress it within
        // 200 ms of the last one.
        updateNotification(true)
    }

    /**
     * Updates the event notification on a background thread.
     */
    fun updateNotification(shouldPlaySound: Boolean) {
        // Building the notification performs contact, crowd and resource lookups, so it runs on a
        // background thread rather than the caller's.
        doAsync(task = UpdateNotificationTask(MainApp.getInstance(), shouldPlaySound))
    }

    fun clearEventNotification() {
        // Clears only NOTIFICATION_EVENT_ID. A storage error posted under NOTIFICATION_NO_SPACE
        // stays visible.
        clearNotification(NOTIFICATION_EVENT_ID)
    }

    override fun createChannels(context: Context) {
        val notificationChannels: MutableList<NotificationChannel?> = ArrayList()
        // All three channels use IMPORTANCE_HIGH, so their notifications can appear as heads-up
        // alerts.
        notificationChannels.add(createChannel(context, CHANNEL_DEFAULT_ID, R.string.notif_channel_default, NotificationManager.IMPORTANCE_HIGH))
        notificationChannels.add(createChannel(context, "channel_information_id", R.string.notif_channel_information, NotificationManager.IMPORTANCE_HIGH))
        notificationChannels.add(createChannel(context, CHANNEL_MISSED_CALLS_ID, R.string.notif_channel_missed_calls, NotificationManager.IMPORTANCE_HIGH))
        notificationManager.createNotificationChannels(notificationChannels)
    }

    override fun createChannel(context: Context, id: String, channelNameRes: Int, importance: Int): NotificationChannel? {
        val notificationChannel = super.createChannel(context, id, channelNameRes, importance)
        // Sound is attached at channel creation. On Android 8+, an app cannot change a channel's
        // sound once the channel exists, so later edits here do not reach existing installs.
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        notificationChannel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT)
        return notificationChannel
    }

    /**
     * DO_NOT_NOTIFY marks events that produce no notification text. Every other value has a
     * matching string in getContentText.
     */
    internal enum class EventNotificationType {
        VOICE_NOTE,
        MISSED_PTT,
        MISSED_FULL_DUPLEX,
        MISSED_ALERT,
        MISSED_CROWD,
        MISSED_TALKGROUP,

        INCOMING_ALERT,
        IMAGE,
        MESSAGE,

        RENAMED_CROWD,
        RENAMED_CROWD_PORTAL,
        USER_REMOVED_CROWD,
        USER_REMOVED_CROWD_PORTAL,
        DELETED_CROWD,
        DELETED_CROWD_PORTAL,
        USER_ADDED_CROWD,
        USER_ADDED_CROWD_PORTAL,
        JOINED_CROWD,
        JOINED_CROWD_PORTAL,

        DO_NOT_NOTIFY,

        LOCATION,
        LIVE_LOCATION,
        FILE,
        CONTACT
    }

    private const val EMPTY_STRING = ""

}
