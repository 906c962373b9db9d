package com.motorola.ptt.error

/**
 * The error body of the content server: code is one of the ErrorCodes.Backup codes.
 */
data class BackupErrorBody(
    var code: String? = null,
    var message: String? = null
)
