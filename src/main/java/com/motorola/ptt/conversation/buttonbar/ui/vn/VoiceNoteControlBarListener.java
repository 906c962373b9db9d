package com.motorola.ptt.conversation.buttonbar.ui.vn;

/** What the host of a VoiceNoteControlBar does with the bar's actions. */
public interface VoiceNoteControlBarListener {
    /** Starts recording; false when it could not start. */
    boolean onStartRecording();

    /** Stops recording (also called when nothing records). */
    void onStopRecording();

    /** The user left the voice-note bar. */
    void onCancelVoiceNote();
}
