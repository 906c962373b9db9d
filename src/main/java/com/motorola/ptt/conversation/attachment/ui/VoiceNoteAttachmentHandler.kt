/*
 * Sends voice notes through the inherited mContentManager and keeps a count of sends in the
 * companion object, so all instances share one count. sendVoiceNote returns 0 on success and 1
 * when the path is null or the send throws.
 */
package com.motorola.ptt.conversation.attachment.ui

import android.content.Context
import android.net.Uri

import com.motorola.ptt.frameworks.logger.OLog

class VoiceNoteAttachmentHandler : AttachmentHandler() {

    companion object {
        private const val TAG = "VoiceNoteAttachmentHandler"
        private var sentVoiceNotesCount = 0
    }

    override fun sendFile(context: Context, uri: Uri?, address: String?, isForwarded: Boolean): Int {
        return 0
    }

    fun sendVoiceNote(path: String?, address: String?, isForwarded: Boolean = false): Int {
        return try {
            if (path == null) {
                1
            } else {
                mContentManager?.apply {
                    this.sendVoiceNote(path, address, isForwarded)
                }
                // Incremented whenever path is non-null and no exception occurs, including when
                // mContentManager is null. The count is never reset here.
                sentVoiceNotesCount++
                0
            }
        } catch (e: Exception) {
            OLog.e(TAG, "Failed to get file size - File not found.", e)
            1
        }
    }

    fun getVoiceNotesSentCount() = sentVoiceNotesCount
}
