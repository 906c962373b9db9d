/*
 * The states of a task from the server; UNDEFINED is the default when none is given.
 */
package com.motorola.ptt.schedule.task.model

enum class TaskStatus {
    DONE, NEW, PENDING, LATE, WORKING, UNDEFINED
}
