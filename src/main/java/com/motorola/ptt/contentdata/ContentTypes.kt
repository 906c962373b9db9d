/*
 * Each constant carries the name that ContentRepository Base64-encodes into the ctype field it
 * sends.
 */
package com.motorola.ptt.contentdata

/** The content types the content server stores, by the name it knows them by. */
enum class ContentTypes(val value: String) {
    VOICE_NOTE("voice_note"),
    BACKUP_CONTENT("backup_content"),
    BACKUP_DATABASE("backup_database")
}
