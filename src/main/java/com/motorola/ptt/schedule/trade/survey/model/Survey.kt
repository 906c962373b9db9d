package com.motorola.ptt.schedule.trade.survey.model

/** The survey history shows the same surveys that the survey screen fills. */
typealias Survey = SurveyNew
