/*
 * Decides lateness from the schedule and events alone. A task with no scheduled start is never
 * late, and any START event clears it.
 */
package com.motorola.ptt.schedule.task.viewmodel

import com.motorola.ptt.schedule.task.model.Task

object SendTaskManager {

    /**
     * A task is late when its scheduled start has passed and it has not been started.
     */
    fun isTaskLate(task: Task, currentTimestamp: Long): Boolean {
        val start = task.startTimestamp ?: return false
        return currentTimestamp > start && task.eventsLastStartTimeStamp() == null
    }
}
