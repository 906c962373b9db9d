/*
 * Prunes old PTT recordings from the ptt_records folder. adjustAlarm is called with the chosen
 * number of days to schedule or cancel a daily broadcast. Each broadcast lands in onReceive, which
 * rereads the preference and deletes files by modification time.
 */
package com.motorola.ptt.recorder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Deletes the PTT recordings older than the number of days chosen in "preference_record_ptt"
 * (0: calls are not recorded, so nothing is kept). An alarm runs it once a day.
 */
class PttRecordDeleter : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val days = PreferenceManager.getDefaultSharedPreferences(context).getLong("preference_record_ptt", 0)
        // For example, a 7-day setting run at noon gives a cutoff of noon a week earlier, and
        // files last modified before it are deleted.
        val limit = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)
        File(context.filesDir, "ptt_records").listFiles()?.filter { it.lastModified() < limit }?.forEach { it.delete() }
    }

    companion object {

        /** Sets the daily clean-up for a new choice, or cancels it when nothing is recorded. */
        fun adjustAlarm(context: Context, value: Long) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val operation = PendingIntent.getBroadcast(
                context, 0, Intent(context, PttRecordDeleter::class.java), PendingIntent.FLAG_UPDATE_CURRENT
            )
            // Cancelling first means a changed choice never leaves two schedules. The
            // PendingIntent built above matches the one already set.
            alarmManager.cancel(operation)
            if (value > 0) {
                alarmManager.setInexactRepeating(
                    AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                    AlarmManager.INTERVAL_DAY, operation
                )
            }
        }
    }
}
