/*
 * Stand-in for the device microphone (the voice-note recorder), which Robolectric doesn't have: it
 * writes an AMR-NB file with one silent frame per 20 ms recorded.
 */
package com.motorola.ptt.frameworks.audio

import java.io.File

class VoiceNoteRecorder {

    private var file: File? = null
    private var startedAt = 0L

    fun start(output: File) {
        output.parentFile?.mkdirs()
        file = output
        startedAt = System.currentTimeMillis()
    }

    /** Ends the recording and returns its file, or null when nothing was recording. */
    fun stop(): File? {
        val output = file ?: return null
        file = null
        val frames = ((System.currentTimeMillis() - startedAt) / 20).toInt().coerceAtLeast(1)
        output.writeBytes("#!AMR\n".toByteArray() + ByteArray(frames) { NO_DATA_FRAME })
        return output
    }

    companion object {
        private const val NO_DATA_FRAME: Byte = 0x7C
    }
}
