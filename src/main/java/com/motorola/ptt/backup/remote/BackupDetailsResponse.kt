/*
 * Holds a backup's date and size as received, mapping the date onto BackupMetadata's timestamp.
 */
package com.motorola.ptt.backup.remote

import com.motorola.ptt.backup.model.BackupMetadata

data class BackupDetailsResponse(
    var date: String? = null,
    var size: Long? = null
) {
    fun toBackupMetadata(): BackupMetadata = BackupMetadata(date, size)
}
