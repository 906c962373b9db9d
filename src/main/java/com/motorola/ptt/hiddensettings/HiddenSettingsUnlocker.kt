/*
 * Access is granted only when the entered text equals one constant string exactly, with case and
 * length included.
 */
package com.motorola.ptt.hiddensettings

/** The password that opens the hidden connection settings from the phone login screen. */
object HiddenSettingsUnlocker {
    private const val PASSWORD = "hidden6564"

    @JvmStatic
    fun checkPassword(password: String): Boolean = password == PASSWORD
}
