package com.motorola.ptt.schedule.task.model

/** A task of the schedule (the members the surveys read). */
data class Task(
    val id: String? = null,
    val title: String? = null
)
