/*
 * The outer class holds no state; it only namespaces the nested event.
 */
package com.motorola.ptt.bus.event

class MonitoringDetailsRxEvent {
    /** A failed load of the monitored employee's tasks; statusCode is the HTTP code or a negative reason. */
    data class EventTasksDetails(val statusCode: Int)
}
