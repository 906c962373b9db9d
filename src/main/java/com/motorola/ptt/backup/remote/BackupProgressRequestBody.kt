/*
 * Streams a zip file into the request body in 4096-byte chunks and reports progress after each
 * chunk read. Each chunk updates the backup notification and posts the percentage, bytes sent and
 * total size to the main thread through uploadCallback. stopCallback is checked before every read,
 * so returning true ends the write early.
 */
package com.motorola.ptt.backup.remote

import android.os.Handler
import android.os.Looper
import com.motorola.ptt.notification.backup.BackupNotificationManager
import java.io.File
import java.io.FileInputStream
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Request body that streams a zip file and reports upload progress.
 * Stops writing once stopCallback returns true.
 */
class BackupProgressRequestBody(
    private val file: File,
    private val uploadCallback: (Int, Long, Long) -> Unit,
    private val stopCallback: () -> Boolean = { false }
) : RequestBody() {

    var path: String? = null

    override fun contentType(): MediaType? {
        return "application/zip".toMediaTypeOrNull()
    }

    override fun writeTo(sink: BufferedSink) {
        val size: Long = file.length()
        val buffer = ByteArray(BUFFER_SIZE)
        val fileInputStream = FileInputStream(file)
        var uploaded = 0L
        fileInputStream.use { inputStream ->
            while (!stopCallback()) {
                val read = inputStream.read(buffer)
                if (read == -1) {
                    break
                }
                val handler = Handler(Looper.getMainLooper())
                uploaded += read
                // Integer percentage of bytes read so far, counted before the chunk is written:
                // 2048 of 8192 gives 100*2048/8192 = 25.
                val progress = (100 * uploaded / size).toInt()
                BackupNotificationManager.update(uploaded, size)
                // The let passes this chunk's running total as a value, so the posted callback
                // reports it even if uploaded grows before the callback runs.
                uploaded.let { sent -> handler.post { uploadCallback(progress, sent, size) } }
                sink.write(buffer, 0, read)
            }
        }
    }

    companion object {
        private const val TAG = "BackupProgressRequestBody"
        private const val BUFFER_SIZE = 4096
    }
}
