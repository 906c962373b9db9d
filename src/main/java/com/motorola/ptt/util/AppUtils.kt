/*
 * Byte-size formatting for display.
 */
package com.motorola.ptt.util

import java.util.Locale

object AppUtils {
    private const val UNIT = 1024.0
    private val UNITS = arrayOf("B", "KB", "MB", "GB", "TB")

    /**
     * Splits a byte count into a readable amount and its binary unit: 512 gives ("512", "B") and
     * 1536 gives ("1.5", "KB").
     */
    @JvmStatic
    fun formatBytes(bytes: Long): Pair<String, String> {
        var value = bytes.toDouble()
        var unit = 0
        // Divides by 1024 until the value falls below it or the unit reaches TB, so 2^50 bytes
        // gives ("1024.0", "TB").
        while (value >= UNIT && unit < UNITS.size - 1) {
            value /= UNIT
            unit++
        }
        // Plain bytes print as a whole number. Larger units use the default locale, so the decimal
        // mark may be a comma.
        val amount = if (unit == 0) bytes.toString() else String.format(Locale.getDefault(), "%.1f", value)
        return Pair(amount, UNITS[unit])
    }
}
