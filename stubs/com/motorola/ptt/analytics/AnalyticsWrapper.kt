/*
 * Stand-in for the app's analytics (Firebase Analytics behind it): the events are only logged.
 */
package com.motorola.ptt.analytics

import android.util.Log

object AnalyticsWrapper {

    enum class SurveyProgressState {
        OK, NO_INTERNET, FORM_VERSION_MISMATCH, TASK_WITH_ANSWER_OUT, TASK_NOT_STARTED, FORM_ALREADY_ANSWERED, GENERIC_ERROR
    }

    @JvmStatic
    fun logSurveyProgressState(state: SurveyProgressState) {
        Log.i("AnalyticsWrapper", "survey progress state $state")
    }
}
