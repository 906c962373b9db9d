/*
 * Request codes that SurveyActivityNew matches in its result callbacks, so each value must differ.
 */
package com.motorola.ptt.schedule.trade.survey.view

/** Request codes of what the survey screen starts for a question. */
enum class ActivityAction(val value: Int) {
    ACTION_GALLERY(2001),
    ACTION_CAMERA(2002),
    IMAGE_REQUEST_PERMISSION(2003),
    SEND_SURVEY(2004),
    ACTION_BARCODE(2005)
}
