/*
 * Bridges a spinner's selection to the view model. Each selection is read back through the row's
 * getStringAnswer and passed to changeQuestion unless it equals the stored answer.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.Spinner

/**
 * Saves the chosen option as the question's answer. The spinner also reports the selections made
 * while binding (the placeholder, the stored answer): those equal the stored answer and are skipped.
 */
class SpinnerAnswerListener(
    spinner: Spinner,
    private val itemView: SpinnerItemViewNew,
    linkedQuestion: ImageView
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val question = itemView.currentQuestionView?.questionNew ?: return
        val answer = itemView.getStringAnswer()
        // A missing stored answer counts as "[]", so an empty selection on an unanswered question
        // saves nothing.
        if (answer == (question.answer ?: "[]")) return
        itemView.surveyViewModel.changeQuestion(itemView.currentQuestionView, answer)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
