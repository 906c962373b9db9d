/*
 * Records a voice note while a button or the device's PTT1 key is held, showing elapsed seconds
 * and stopping by itself after about a minute. Presses come from three paths, and all of them end
 * in startRecord or stopRecord: key events on the focused button, touch events on it, and device
 * input events that InputManager delivers between onStart and onStop. The listener decides whether
 * recording may begin and is told when it ends. A Timer ticks once a second on its own thread and
 * posts each tick to the UI thread.
 */
package com.motorola.ptt.conversation.buttonbar.ui.vn;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.buttonbar.ui.TwoButtonsControlBar;
import com.motorola.ptt.input.DeviceInputEvent;
import com.motorola.ptt.input.InputEventListener;
import com.motorola.ptt.input.InputManager;

import java.util.Timer;
import java.util.TimerTask;

public class VoiceNoteControlBar extends TwoButtonsControlBar<VoiceNoteControlBarListener> implements InputEventListener {

    private VoiceNoteButton mVoiceNoteButton;
    /**
     * At most one timer is kept: startRecorderTimer cancels the previous one before replacing it.
     */
    private Timer mRecorderTimer;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.control_bar_voice_note, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mVoiceNoteButton = view.findViewById(R.id.voice_note_button);
        mVoiceNoteButton.requestFocus();
        // Only events with repeat count 0 from Enter or D-pad centre are passed on, so a down
        // starts recording and an up stops it. Auto-repeat events while the key is held return
        // false and do not restart recording.
        mVoiceNoteButton.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(final View v, final int keyCode, final KeyEvent keyEvent) {
                if (keyEvent.getRepeatCount() == 0 &&
                        (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    return processEvent(keyEvent.getAction());
                }
                return false;
            }
        });

        // Losing focus stops recording, so moving focus away mid-press does not leave a recording
        // running without its release.
        mVoiceNoteButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(final View view, final boolean focused) {
                if (!focused) {
                    stopRecord();
                }
            }
        });

        // MotionEvent.ACTION_DOWN and ACTION_UP have the same values as the KeyEvent constants
        // tested in processEvent, and a cancelled gesture stops like ACTION_UP. Returning false
        // keeps the button's normal touch handling.
        mVoiceNoteButton.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(final View v, final MotionEvent event) {
                processEvent(event.getAction());
                return false;
            }
        });

        // The left button cancels the whole voice note through the listener.
        setCancelCallButton();
    }

    /**
     * If the listener refuses, nothing changes: the cancel button stays visible and no timer
     * starts.
     */
    public void startRecord() {
        if (!mListener.onStartRecording()) {
            return;
        }
        setLeftButtonVisible(false);
        mVoiceNoteButton.setRecording(true);
        startRecorderTimer();
    }

    /**
     * Runs with no check that recording is active, so onStopRecording is also reported for a
     * release, focus loss or onStop that had no accepted start.
     */
    public void stopRecord() {
        stopRecorderTimer();
        mVoiceNoteButton.setRecording(false);
        mListener.onStopRecording();
    }

    /**
     * Down starts and up or cancel stops, all returning true. Any other action, such as a touch
     * move, changes nothing and returns false.
     */
    private boolean processEvent(final int action) {
        boolean ret = true;
        switch (action) {
            case KeyEvent.ACTION_DOWN:
                startRecord();
                break;
            case KeyEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopRecord();
                break;
            default:
                ret = false;
                break;
        }

        return ret;
    }

    protected void setCancelCallButton() {
        setLeftButton(R.drawable.ic_confirmation_cancel, R.string.talkback_cancel_btn, new View.OnClickListener() {
            public void onClick(final View v) {
                mListener.onCancelVoiceNote();
            }
        });
    }

    /**
     * Resets the shown time to 0; the first tick comes after 1000 ms and then one every 1000 ms.
     */
    private void startRecorderTimer() {
        mVoiceNoteButton.setRecordingTimeText(0);

        final TimerTask timerTask = new TimerTask() {
            // Ticks 1 to 60 raise the count and show 1 to 60 seconds. The 61st tick, about 61 s
            // after start, finds 60, ends the recording and cancels the task. mCanceled then skips
            // the display update for that tick.
            private int mTimer = 0;
            private volatile boolean mCanceled = false;

            @Override
            public void run() {
                // With no activity attached the tick is dropped, and the count does not advance
                // for it.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if (mTimer < 60) { // A PT message can only be 1 minute long
                                mTimer++;
                            } else {
                                // Should stop the recording
                                stopRecorderTimer();
                                mVoiceNoteButton.setRecording(false);
                                mListener.onStopRecording();
                                // Calls this task's own cancel override, which sets mCanceled
                                // before the display check just below.
                                cancel();
                            }

                            if (!mCanceled) {
                                mVoiceNoteButton.setRecordingTimeText(mTimer);
                            }
                        }
                    });
                }
            }

            @Override
            public boolean cancel() {
                mCanceled = true;
                return super.cancel();
            }
        };

        // Stops any running timer first, so repeated down events do not stack timers.
        stopRecorderTimer();
        mRecorderTimer = new Timer();
        mRecorderTimer.schedule(timerTask, 1000, 1000);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Device key events reach onKeyDown and onKeyUp only while the fragment is started.
        InputManager.getInstance().registerInputEventListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends any recording before unregistering, so stopping the fragment never leaves the
        // recorder running.
        stopRecord();
        InputManager.getInstance().unregisterInputEventListener(this);

    }

    /**
     * Only PTT1 is handled; every other device action is reported as unhandled.
     */
    public boolean onKeyDown(final DeviceInputEvent deviceInputEvent) {
        boolean ret = false;

        if (deviceInputEvent.getAction() == DeviceInputEvent.Action.ACTION_PTT1) {
            startRecord();
            ret = true;
        }

        return ret;
    }

    public boolean onKeyUp(final DeviceInputEvent deviceInputEvent) {
        boolean ret = false;

        if (deviceInputEvent.getAction() == DeviceInputEvent.Action.ACTION_PTT1) {
            stopRecord();
            ret = true;
        }

        return ret;
    }

    /**
     * A cancelled Timer cannot schedule again, which is why startRecorderTimer always creates a
     * new one. purge drops the cancelled tasks from its queue.
     */
    private void stopRecorderTimer() {
        if (mRecorderTimer != null) {
            mRecorderTimer.cancel();
            mRecorderTimer.purge();
        }
    }
}
