package com.motorola.ptt.conversation;

public class ConversationEvent {

    /** Stored as its ordinal in conversation_events.type. */
    public enum EventType {
        Call, Media, Control, Alert, Location, LiveLocation
    }
}
