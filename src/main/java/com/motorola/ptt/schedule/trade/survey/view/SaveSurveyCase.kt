/*
 * Read by the saveSurveyCase observer: SEND opens the progress screen, SAVE closes.
 */
package com.motorola.ptt.schedule.trade.survey.view

/** Why the answers were saved: to leave the survey, or to send it. */
enum class SaveSurveyCase {
    SAVE,
    SEND
}
