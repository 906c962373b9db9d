/*
 * Maps the trade server's error codes to the title and description shown after a send.
 */
package com.motorola.ptt.schedule.trade.survey.model

import androidx.annotation.StringRes
import com.motorola.ptt.R

/** The outcome of sending a survey; stringId is the trade server's error code. */
data class SendSurveyEvent(val status: Status) {

    /**
     * stringId is compared with the server's code, and the two resources are the title and
     * description texts.
     */
    enum class Status(val stringId: String?, @StringRes val titleResource: Int, @StringRes val descriptionResource: Int) {
        OK("ok", R.string.sent_answers_label, R.string.empty_label),
        FORM_NO_INTERNET("noInternet", R.string.form_no_internet_error, R.string.form_no_internet_description),
        FORM_VERSION_MISMATCH("formVersionMismatch", R.string.form_version_mismatch_error, R.string.form_version_mismatch_description),
        ANSWER_OUTSIDE_TIMEFRAME("answerOutsideTaskEventTimeframe", R.string.form_answer_outside_timeframe_error, R.string.empty_label),
        TASK_NOT_STARTED("taskNotStarted", R.string.form_task_not_started_error, R.string.empty_label),
        FORM_ALREADY_ANSWERED("formAlreadyAnswered", R.string.form_already_answered_error, R.string.empty_label),
        GENERIC_ERROR(null, R.string.form_generic_error, R.string.empty_label);

        companion object {
            /**
             * Matches the code against the non-null stringIds, so "taskNotStarted" gives
             * TASK_NOT_STARTED. Null or an unknown code falls back to GENERIC_ERROR, whose null
             * stringId is never matched.
             */
            fun fromCode(code: String?) = values().firstOrNull { it.stringId != null && it.stringId == code } ?: GENERIC_ERROR
        }
    }
}
