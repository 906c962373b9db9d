/*
 * One step of a task, with its own status and start and finish events.
 */
package com.motorola.ptt.schedule.task.model

data class TaskActivity(
    val title: String? = null,
    val status: TaskActivityStatus? = null,
    val events: List<TaskEvent> = emptyList()
)
