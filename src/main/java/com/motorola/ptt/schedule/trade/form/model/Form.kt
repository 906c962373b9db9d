package com.motorola.ptt.schedule.trade.form.model

import com.motorola.ptt.schedule.trade.survey.model.QuestionNew

/** A form as the trade server serves it: its questions, in order. */
data class Form(
    val id: Long? = null,
    val name: String? = null,
    val version: Int? = null,
    val questions: List<QuestionNew>? = null
)
