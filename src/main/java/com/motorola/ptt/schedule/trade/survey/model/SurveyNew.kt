/*
 * Stores one survey with its questions and answers. It is kept as Gson JSON, and its status string
 * decides whether it can still be edited.
 */
package com.motorola.ptt.schedule.trade.survey.model

import java.util.UUID

/** One filling of a form: WORKING while it is edited, SENT once the server took it, PENDING when sent offline. */
data class SurveyNew(
    val id: String = UUID.randomUUID().toString(),
    val formId: Long? = null,
    val formVersion: Int? = null,
    val taskId: String? = null,
    var timestamp: Long? = null,
    var status: String = WORKING,
    var questions: List<QuestionNew> = emptyList()
) {
    /**
     * Only a working survey opens for editing.
     */
    fun isWorking() = status == WORKING

    fun isPending() = status == PENDING

    companion object {
        const val WORKING = "working"
        const val PENDING = "pending"
        const val SENT = "sent"
    }
}
