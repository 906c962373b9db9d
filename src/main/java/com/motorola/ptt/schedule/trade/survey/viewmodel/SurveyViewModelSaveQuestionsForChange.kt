package com.motorola.ptt.schedule.trade.survey.viewmodel

/**
 * Saves the cached questions into the current survey, if any, and clears the cache
 */
internal fun SurveyViewModel.saveQuestionsForChange() {
    // toList() snapshots the cache before it is cleared below. With no current survey nothing is
    // saved, but the cache is still cleared, so those questions are dropped.
    currentSurveyNew?.also { surveyNew ->
        surveyRepository.saveQuestions(cachedQuestions.toList(), surveyNew)
    }

    cachedQuestions.clear()
}
