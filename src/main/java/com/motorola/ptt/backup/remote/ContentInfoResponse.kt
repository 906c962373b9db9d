package com.motorola.ptt.backup.remote

/**
 * The Content-Info header of the handshake reply, holding the id that the upload must carry.
 */
data class ContentInfoResponse(
    var contentId: String? = null
)
