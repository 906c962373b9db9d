/*
 * A process-wide singleton, created eagerly with the class, that keeps no state of its own; its
 * headset check defers entirely to PttHeadphoneStateManager.
 */
package com.motorola.ptt.frameworks.audio;

import com.motorola.ptt.callmanager.PttHeadphoneStateManager;

/** The audio state of the device that the PTT settings read. */
public final class MDTAudioSystem {

    private static final MDTAudioSystem INSTANCE = new MDTAudioSystem();

    public static MDTAudioSystem getInstance() {
        return INSTANCE;
    }

    public boolean isHeadSetPlugged() {
        return PttHeadphoneStateManager.INSTANCE.isHeadsetOn();
    }
}
