package com.motorola.ptt.frameworks.audio;

import android.content.Context;
import android.media.AudioManager;

import com.motorola.ptt.MainApp;

/** The device's audio state that the PTT settings read. */
public final class MDTAudioSystem {

    private static final MDTAudioSystem INSTANCE = new MDTAudioSystem();

    public static MDTAudioSystem getInstance() {
        return INSTANCE;
    }

    /** True while a wired headset is plugged in. */
    @SuppressWarnings("deprecation")
    public boolean isHeadSetPlugged() {
        AudioManager audioManager = (AudioManager) MainApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
        return audioManager != null && audioManager.isWiredHeadsetOn();
    }
}
