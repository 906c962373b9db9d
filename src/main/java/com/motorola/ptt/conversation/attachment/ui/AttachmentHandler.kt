/*
 * Each subclass sends one kind of attachment and reaches the content manager through
 * mContentManager, which is taken from ContentManager.getInstance() when the handler is
 * constructed.
 */
package com.motorola.ptt.conversation.attachment.ui

import android.content.Context
import android.net.Uri
import com.motorola.ptt.contentdata.ContentManager

/** Sends an attachment of one kind to a conversation through the ContentManager. */
abstract class AttachmentHandler {

    protected var mContentManager: ContentManager? = ContentManager.getInstance()

    /** Sends the file at [uri] to [address]; 0 on success. */
    abstract fun sendFile(context: Context, uri: Uri?, address: String?, isForwarded: Boolean): Int
}
