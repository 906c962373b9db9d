/*
 * A function object for Anko's async runner. When invoked, it reads every new event from the
 * conversation provider and drops those EventNotificationManager marks DO_NOT_NOTIFY. It then
 * either clears the event notification or replaces it, under one fixed id, with a single or a
 * grouped notice. Sound is attached only when the caller asked for it and the manager's
 * canPlaySound agrees, and that moment is then stored in mLastSoundPlayedTime.
 */
package com.motorola.ptt.notification.event

import android.content.Context
import android.media.RingtoneManager
import com.motorola.ptt.conversation.ConversationEvent
import com.motorola.ptt.conversation.NewEvent
import com.motorola.ptt.data.NdmContract
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Posts the notification of the new (unread) conversation events, one notice for one event and a
 * grouped one for several, or clears it when there is none to notify.
 */
class UpdateNotificationTask(private val context: Context, private val shouldPlaySound: Boolean) :
    (AnkoAsyncContext<EventNotificationManager>) -> Unit {

    override fun invoke(async: AnkoAsyncContext<EventNotificationManager>) {
        val manager = EventNotificationManager
        // Filtering happens before the size test. For example, three new events of which two are
        // DO_NOT_NOTIFY give a single-event notice, and three suppressed events clear it.
        val newEvents = readNewEvents().filter {
            manager.getNotificationType(it) != EventNotificationManager.EventNotificationType.DO_NOT_NOTIFY
        }
        if (newEvents.isEmpty()) {
            manager.clearEventNotification()
            return
        }
        val builder = if (newEvents.size == 1) manager.buildSingleEventNotification(newEvents[0], context)
        else manager.buildGroupedNotifications(newEvents, context)
        if (shouldPlaySound && manager.canPlaySound()) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            EventNotificationManager.mLastSoundPlayedTime = System.currentTimeMillis()
        }
        manager.doNotify(EventNotificationManager.NOTIFICATION_EVENT_ID, builder.build())
    }

    private fun readNewEvents(): List<NewEvent> {
        val events = mutableListOf<NewEvent>()
        // A null cursor yields an empty list, so the notification is cleared; use closes the
        // cursor even if getColumnIndexOrThrow throws for a missing column.
        context.contentResolver.query(NdmContract.NEW_EVENTS_URI, null, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                val type = c.getInt(c.getColumnIndexOrThrow("type"))
                val crowdId = c.getString(c.getColumnIndexOrThrow("crowd_id"))
                // A non-null crowd_id marks a crowd event. The type column is used as an ordinal
                // into EventType, and an out-of-range value becomes null instead of throwing.
                events.add(NewEvent(
                    address = c.getString(c.getColumnIndexOrThrow("address")),
                    originatorAddress = c.getString(c.getColumnIndexOrThrow("originator_address")),
                    isCrowd = crowdId != null,
                    type = ConversationEvent.EventType.values().getOrNull(type),
                    subtype = c.getInt(c.getColumnIndexOrThrow("subtype")),
                    isMissed = c.getInt(c.getColumnIndexOrThrow("missed")) != 0,
                    isFromPortal = c.getInt(c.getColumnIndexOrThrow("is_from_portal")) != 0,
                    text = c.getString(c.getColumnIndexOrThrow("text")),
                    controlMessageData = c.getString(c.getColumnIndexOrThrow("control_message_data")),
                    crowdId = crowdId
                ))
            }
        }
        return events
    }
}
