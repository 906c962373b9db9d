/*
 * Where a task takes place; the details screen prefers the address over the name.
 */
package com.motorola.ptt.schedule.task.model

data class TaskLocation(
    val name: String? = null,
    val address: String? = null
)
