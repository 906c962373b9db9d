package com.motorola.ptt.backup.remote

/**
 * The server's reply to the backup information query: the latest database and content backups.
 */
data class BackupInfoResponse(
    var databaseBackup: BackupDetailsResponse? = null,
    var contentBackup: BackupDetailsResponse? = null
)
