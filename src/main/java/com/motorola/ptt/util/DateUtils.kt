package com.motorola.ptt.util

import android.content.Context
import java.util.Calendar

object DateUtils {

    /** Flags as in android.text.format.DateUtils. */
    @JvmStatic
    fun formatDateTime(context: Context, millis: Long, flags: Int): String =
        android.text.format.DateUtils.formatDateTime(context, millis, flags)

    @JvmStatic
    fun isCurrentDay(millis: Long): Boolean {
        val day = Calendar.getInstance().apply { timeInMillis = millis }
        val today = Calendar.getInstance()
        return day.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
            day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
    }
}
