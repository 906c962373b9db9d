/*
 * Shows a barcode answer in a read-only text field and turns a tap on it into a scan request. The
 * scan screen is started through SurveyActivityNew with the question's id and themeId. That
 * activity matches the result by the same pair, stores the code with changeQuestion and rebinds
 * the rows, and bindAnswersPaged then shows the code through setAnswer.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.content.Intent
import android.text.InputType
import android.view.LayoutInflater
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.motorola.ptt.R
import com.motorola.ptt.schedule.trade.survey.model.QuestionPagedView
import com.motorola.ptt.schedule.trade.survey.view.ActivityAction
import com.motorola.ptt.schedule.trade.survey.view.SurveyActivityNew
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.util.setSafeOnClickListener
import java.io.Serializable

/** A barcode question: a click opens the scan screen, whose code the survey screen stores as the answer. */
class BarcodeItemViewNew(
    surveyActivity: SurveyActivityNew,
    surveyViewModel: SurveyViewModel,
) : QuestionItemViewNew(surveyActivity, surveyViewModel) {

    init {
        // With a root given, inflate attaches the layout to this view and returns this view, so
        // the full-width, wrap-height params apply to the row itself.
        LayoutInflater.from(context).inflate(R.layout.item_question_text, this)
            .layoutParams =
            RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
    }

    override fun getStringAnswer() =
        findViewById<TextInputEditText>(R.id.edit_text_answer)?.text?.toString() ?: ""

    override fun setAnswer(answer: String) {
        findViewById<TextInputEditText>(R.id.edit_text_answer)?.setText(answer)
    }

    override fun bind(questionView: QuestionPagedView, position: Int) {
        super.bind(questionView, position)

        // super.bind has already hidden a question that is not visible, so nothing else is set up
        // for it.
        if (currentQuestionView?.questionNew?.isVisible != true) return

        findViewById<TextInputLayout>(R.id.input_layout_answer)?.isCounterEnabled = false

        findViewById<TextInputEditText>(R.id.edit_text_answer).apply {
            hint = context.getString(R.string.barcode_title)
            // No keyboard and no focus, so a code can only be entered through the scan screen.
            inputType = InputType.TYPE_NULL
            isFocusable = false
            // The question is read when the field is tapped, not when the row is bound, so a
            // recycled row requests the question it shows now.
            setSafeOnClickListener {
                val question = currentQuestionView?.questionNew
                // The scan is started from the activity, so the result reaches
                // SurveyActivityNew.onActivityResult under ACTION_BARCODE, where both extras are
                // read back.
                surveyActivity.startActivityForResult(
                    Intent(context, ScanBarcodeActivity::class.java)
                        .putExtra("extra_question_id", question?.id as Serializable?)
                        .putExtra("extra_question_theme_id", question?.themeId),
                    ActivityAction.ACTION_BARCODE.value
                )
            }
        }

        // For a sent or pending survey the field is disabled, so a tap starts no scan.
        findViewById<TextInputLayout>(R.id.input_layout_answer).isEnabled =
            !surveyViewModel.isRestricted
        findViewById<TextInputEditText>(R.id.edit_text_answer).isEnabled =
            !surveyViewModel.isRestricted

        bindAnswersPaged()

        // The error is cleared unless the user has tried to send with this mandatory question
        // empty.
        findViewById<TextInputLayout>(R.id.input_layout_answer).error =
            if (currentQuestionView?.questionNew?.let { isIncomplete(it) } == true)
                context.getString(R.string.error_question_mandatory) else null
    }
}
