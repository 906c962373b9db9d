/*
 * Holds a backup's timestamp and size; either may be null.
 */
package com.motorola.ptt.backup.model

data class BackupMetadata(
    var timestamp: String? = null,
    var size: Long? = null
)
