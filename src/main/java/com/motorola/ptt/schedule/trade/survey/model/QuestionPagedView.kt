package com.motorola.ptt.schedule.trade.survey.model

/** One question as a row of the survey screen shows it, with its options. */
data class QuestionPagedView(
    val questionNew: QuestionNew?,
    val formQuestionOptions: List<QuestionOptionNew> = questionNew?.options ?: emptyList()
)
