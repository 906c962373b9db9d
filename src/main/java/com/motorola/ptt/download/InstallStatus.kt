/*
 * Lists install states and turns a nullable string into one of them through the companion invoke.
 */
package com.motorola.ptt.download

enum class InstallStatus(name: String) {
    DOWNLOADING("Downloading"),
    DOWNLOADED("Downloaded"),
    INSTALLED("Installed"),
    INSTALLING("Installing"),
    FAILED("Failed"),
    PENDING("Pending"),
    CANCELLED("Canceled"),
    UNKNOWN("Unknown");

    companion object {
        /**
         * Keys are the enum constant names, since the constructor parameter is not a property:
         * "CANCELLED" finds CANCELLED, while null or any unmatched string gives UNKNOWN.
         */
        private val FROM_STRING = values().associateBy(InstallStatus::name)

        operator fun invoke(name: String?) = FROM_STRING[name] ?: UNKNOWN
    }
}
