/*
 * Holds one question of a form and its answer. answer and isVisible are changed in place as the
 * user fills the survey.
 */
package com.motorola.ptt.schedule.trade.survey.model

import com.motorola.ptt.schedule.trade.form.model.FormQuestionType

data class QuestionNew(
    val id: Long? = null,
    val description: String? = null,
    val type: FormQuestionType? = null,
    val isMandatory: Boolean? = false,
    var isVisible: Boolean? = true,
    var answer: String? = null,
    val options: List<QuestionOptionNew>? = null,
    val themeId: String? = null
)
