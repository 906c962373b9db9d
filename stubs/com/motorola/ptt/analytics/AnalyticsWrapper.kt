/*
 * Stand-in for the analytics backend (analytics.AnalyticsWrapper): it keeps the events it is given in
 * memory instead of sending them.
 */
package com.motorola.ptt.analytics

object AnalyticsWrapper {

    /** The events logged, oldest first, as "name:value". */
    val events = mutableListOf<String>()

    @JvmStatic
    fun logLiveLocationDurationAction(minutes: Long) {
        events.add("live_location_duration:$minutes")
    }
}
