/*
 * Day-boundary helpers built on startOfDay, which clones the given Calendar so the caller's own is
 * never changed.
 */
package com.motorola.ptt.util

import android.content.Context
import java.util.Calendar

object DateUtils {

    @JvmStatic
    fun formatDateTime(context: Context, millis: Long, flags: Int): String =
        android.text.format.DateUtils.formatDateTime(context, millis, flags)

    /**
     * The range is half-open: today's midnight counts as today, and the next midnight counts as
     * tomorrow.
     */
    @JvmStatic
    fun isCurrentDay(millis: Long): Boolean = millis >= startOfDay(0) && millis < startOfDay(1)

    @JvmStatic
    fun isTomorrowOrAfter(millis: Long): Boolean = millis >= startOfDay(1)

    @JvmStatic
    fun isYesterdayOrBefore(millis: Long): Boolean = millis < startOfDay(0)

    /** Local midnight, days after the day of from (today by default). */
    @JvmStatic
    @JvmOverloads
    fun startOfDay(days: Int, from: Calendar = Calendar.getInstance()): Long = (from.clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        // Days are added after truncating to midnight, and Calendar carries over month ends: from
        // 31 January, days = 1 gives midnight on 1 February.
        add(Calendar.DAY_OF_MONTH, days)
    }.timeInMillis
}
