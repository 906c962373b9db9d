/*
 * Holds error code enums; Backup pairs each backup outcome with a code string, two-character
 * server codes and negative client-side ones.
 */
package com.motorola.ptt.error

class ErrorCodes {
    enum class Backup(val code: String) {
        NO_ERROR("FF"),
        MISSING_BACKUPS("07"),
        FILE_TOO_LARGE("08"),
        BAD_REQUEST("00"),
        UNAUTHORIZED("FD"),
        INTERNAL_SERVER_ERROR("FE"),

        // Client error codes
        NO_CONNECTION("-1"),
        FILE_NOT_FOUND("-2"),
        HANDSHAKE_FAILED("-3"),
        UNKNOWN("")
    }
}
