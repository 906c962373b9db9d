/*
 * Stand-in for the analytics service (the host's, absent here): each event is only written to the log.
 */
package com.motorola.ptt.analytics

import com.motorola.ptt.frameworks.logger.OLog

object AnalyticsWrapper {

    private const val TAG = "AnalyticsWrapper"

    @JvmStatic
    fun logPingHasInternetConnection(hasInternet: Boolean, responseCode: Int? = null, exception: Exception? = null) {
        OLog.d(TAG, "ping_has_internet_connection: $hasInternet, $responseCode, $exception")
    }
}
