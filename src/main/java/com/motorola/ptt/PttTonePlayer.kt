/*
 * Each call builds its own ToneGenerator on the voice-call stream at full volume, plays 150 ms and
 * releases it 300 ms later on the main looper; a RuntimeException, such as a failed creation, is
 * only logged.
 */
package com.motorola.ptt

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import com.motorola.ptt.frameworks.logger.OLog

/** Plays the short PTT feedback tones (a ToneGenerator tone type each). */
object PttTonePlayer {

    private const val TONE_DURATION_MS = 150

    @JvmStatic
    fun startTone(toneType: Int) {
        try {
            val generator = ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME)
            generator.startTone(toneType, TONE_DURATION_MS)
            Handler(Looper.getMainLooper()).postDelayed({ generator.release() }, TONE_DURATION_MS * 2L)
        } catch (e: RuntimeException) {
            OLog.e("PttTonePlayer", "tone $toneType failed", e)
        }
    }
}
