/*
 * Holds the codes stored in conversation_events: enum ordinals for type and subtype, and ints for
 * direction. Because rows keep ordinals, inserting or reordering constants changes what existing
 * rows mean, so new constants belong at the end.
 */
package com.motorola.ptt.conversation;

public class ConversationEvent {

    /** Stored as its ordinal in conversation_events.type. */
    public enum EventType {
        Call, Media, Control, Alert, Location, LiveLocation
    }

    /** Subtype of a Media event, stored as its ordinal in conversation_events.subtype. */
    public enum EventMediaSubtype {
        VoiceNote, AutoVoiceNotes, TextOnly, Image, File, Contact
    }

    /** Subtype of a Call event, stored as its ordinal in conversation_events.subtype. */
    public enum EventCallSubtype {
        Private, FullDuplex, Crowd, Talkgroup
    }

    /** Subtype of a Control event, stored as its ordinal in conversation_events.subtype. */
    public enum EventControlSubtype {
        CrowdCallAliasChanged, CrowdCallDeleted, CrowdCallJoined, CrowdCallUserRemoved, CrowdCallUserAdded;

        /** The subtype stored as {@code value}, or null when there is none. */
        public static EventControlSubtype valueOf(int value) {
            final EventControlSubtype[] values = values();
            // Out-of-range codes give null instead of throwing: with five constants, 4 is
            // CrowdCallUserAdded, while 5 and -1 give null.
            return value >= 0 && value < values.length ? values[value] : null;
        }
    }

    /** Stored in conversation_events.direction. */
    public static final int DIRECTION_INCOMING = 0;
    public static final int DIRECTION_OUTGOING = 1;
}
