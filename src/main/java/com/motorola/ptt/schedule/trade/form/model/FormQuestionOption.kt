package com.motorola.ptt.schedule.trade.form.model

import com.motorola.ptt.schedule.trade.survey.model.QuestionOptionNew

/** The options of a form's question are the survey's question options. */
typealias FormQuestionOption = QuestionOptionNew
