/*
 * The progress states of a task activity; duplicating a task resets every activity to NEW.
 */
package com.motorola.ptt.schedule.task.model

enum class TaskActivityStatus {
    NEW, WORKING, FINISHED, CHECKED
}
