/*
 * Base of the survey rows. Each subclass inflates its own layout, and bind stores the
 * QuestionPagedView, hides invisible questions and writes the question text. Subclasses read and
 * write the answer through getStringAnswer and setAnswer. bindAnswersPaged copies the stored
 * answer into the view, and isIncomplete together with showError decides whether the mandatory
 * error shows.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.widget.LinearLayout
import android.widget.TextView
import com.motorola.ptt.R
import com.motorola.ptt.schedule.trade.survey.model.QuestionNew
import com.motorola.ptt.schedule.trade.survey.model.QuestionPagedView
import com.motorola.ptt.schedule.trade.survey.view.SurveyActivityNew
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.util.toVisibility
import java.util.Calendar

/**
 * A survey question as a row of the survey screen; each type inflates its own layout into it.
 */
abstract class QuestionItemViewNew(
    val surveyActivity: SurveyActivityNew,
    val surveyViewModel: SurveyViewModel
) : LinearLayout(surveyActivity) {

    var currentQuestionView: QuestionPagedView? = null
    val calendar: Calendar = Calendar.getInstance()

    init {
        orientation = VERTICAL
    }

    abstract fun getStringAnswer(): String?

    abstract fun setAnswer(answer: String)

    open fun bind(questionView: QuestionPagedView, position: Int) {
        currentQuestionView = questionView
        val question = questionView.questionNew
        visibility = (question?.isVisible == true).toVisibility()
        // Mandatory questions get a trailing star, so "Shelf price" becomes "Shelf price *". The
        // text is skipped when the layout has no question field.
        findViewById<TextView>(R.id.text_view_question)?.text =
            if (question?.isMandatory == true) "${question.description ?: ""} *" else question?.description
    }

    /** Shows the stored answer, if any. */
    fun bindAnswersPaged() {
        currentQuestionView?.questionNew?.answer?.takeIf { it.isNotEmpty() }?.let { setAnswer(it) }
    }

    /** A mandatory question left empty, once the user tried to send. */
    fun isIncomplete(question: QuestionNew) =
        surveyViewModel.showErrors && question.isMandatory == true && surveyViewModel.isEmptyAnswer(question.answer)

    fun showError(error: TextView?) {
        // The text is always set and only the visibility follows the result. A row without a
        // question counts as complete.
        val incomplete = currentQuestionView?.questionNew?.let { isIncomplete(it) } ?: false
        error?.text = context.getString(R.string.error_question_mandatory)
        error?.visibility = incomplete.toVisibility()
    }
}
