package com.motorola.ptt.conversation.buttonbar.ui.messaging;

/** What the host of a MessageControlBar does with the bar's actions. */
public interface MessageControlBarListener {
    /** Sends the (trimmed, non-empty) text. */
    void onSend(String message);

    /** The user left the message bar. */
    void onCancel();
}
