/*
 * Carries one unread event's fields as read from the new_events view, with media wrapping the text
 * for callers that read a message through its media part.
 */
package com.motorola.ptt.conversation

/** An unread event of a conversation, as a row of the new_events view (NdmContract.NEW_EVENTS_URI). */
data class NewEvent(
    val address: String,
    val originatorAddress: String?,
    val isCrowd: Boolean,
    val type: ConversationEvent.EventType?,
    val subtype: Int,
    val isMissed: Boolean,
    val isFromPortal: Boolean,
    val text: String?,
    val controlMessageData: String?,
    val crowdId: String?
) {
    /** The media part of the event (a message's text). */
    data class Media(val text: String?)

    /**
     * Built on each read, so two reads return equal but distinct objects.
     */
    val media: Media
        get() = Media(text)
}
