/*
 * Records task starts and finishes. isPending treats a null pending flag as false.
 */
package com.motorola.ptt.schedule.task.model

/**
 * A start or finish of a task or of one of its activities; pending until the server has it.
 */
data class TaskEvent(
    val type: TaskEventType = TaskEventType.START,
    val timestamp: Long = 0,
    var pending: Boolean? = null
) {
    val isPending: Boolean get() = pending == true
}

enum class TaskEventType {
    START, FINISH
}
