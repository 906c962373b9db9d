/*
 * setRecording(true) only selects the button, leaving its text until setRecordingTimeText replaces
 * it; setRecording(false) restores the hint.
 */
package com.motorola.ptt.conversation.buttonbar.ui.vn;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.motorola.ptt.R;

import java.util.Locale;

/** The hold-to-record button: shows the hint while idle and the elapsed time while recording. */
public class VoiceNoteButton extends AppCompatButton {

    public VoiceNoteButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setText(R.string.voice_note_hold_to_record);
    }

    public void setRecording(final boolean recording) {
        setSelected(recording);
        if (!recording) {
            setText(R.string.voice_note_hold_to_record);
        }
    }

    /** Shows {@code seconds} as m:ss. */
    public void setRecordingTimeText(final int seconds) {
        // 75 seconds shows 1:15 and 5 shows 0:05; minutes are not capped, so 3600 shows 60:00, and
        // Locale.US keeps the digits ASCII.
        setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
    }
}
