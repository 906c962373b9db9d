/*
 * Stores the cached questions, then posts the given save case to observers.
 */
package com.motorola.ptt.schedule.trade.survey.viewmodel

import com.motorola.ptt.schedule.trade.survey.view.SaveSurveyCase

internal fun SurveyViewModel.saveQuestionsAndPost(saveCase: SaveSurveyCase) {
    saveQuestionsForChange()
    saveSurveyCase.postValue(saveCase)
}
