/*
 * Describes one choice offered by a list question, with its order.
 */
package com.motorola.ptt.schedule.trade.survey.model

data class QuestionOptionNew(
    val id: Long? = null,
    val description: String? = null,
    val order: Int? = null
)
