/*
 * Shows a survey question as a spinner and converts between the spinner position and a JSON list
 * holding the chosen option. bind fills the spinner with a default prompt entry, then option
 * descriptions sorted by order. It then restores a saved answer and attaches the selection
 * listener. getStringAnswer maps a position back to an option with a one-entry offset for the
 * prompt, and setAnswer parses the JSON and selects by the option's order.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.view.LayoutInflater
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.survey.model.QuestionOptionNew
import com.motorola.ptt.schedule.trade.survey.model.QuestionPagedView
import com.motorola.ptt.schedule.trade.survey.view.SurveyActivityNew
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel

class SpinnerItemViewNew(
    surveyActivity: SurveyActivityNew,
    surveyViewModel: SurveyViewModel
) : QuestionItemViewNew(surveyActivity, surveyViewModel) {

    companion object {
        const val TAG = "SpinnerItemViewNew"
    }


    init {
        // Inflates the layout into this view and gives it RecyclerView params, so it fills the
        // list's width and wraps its height.
        LayoutInflater.from(context).inflate(R.layout.item_question_spinner, this)
            .layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )
    }

    override fun getStringAnswer(): String? {
        val spinner = findViewById<Spinner?>(R.id.spinner_answer)
        // Null when the spinner is missing; the caller then gets no answer at all.
        val position = spinner?.selectedItemPosition ?: return null

        return currentQuestionView?.let {
            it.formQuestionOptions
                .sortedBy { option -> option.order }
                .getJsonAnswer(position)
        }
    }

    private fun List<QuestionOptionNew>.getJsonAnswer(position: Int): String {
        val items = arrayListOf<QuestionOptionNew>()
        // Index 0 in the spinner is the prompt, hence the minus one: position 2 picks the second
        // option by order, while position 0 gives getOrNull(-1), so the result is "[]".
        this.getOrNull(position - 1)?.let {
            items.add(it)
        }
        val selectedOptions = QuestionItemView.gson.toJson(items)

        OLog.d(TAG, "Selected form question: $selectedOptions")
        return selectedOptions
    }

    override fun setAnswer(answer: String) {
        // Malformed JSON is logged and treated as no answer, and an empty list also yields null
        // through getOrNull(0).
        val selectedOption: QuestionOptionNew? = try {
            QuestionItemView.gson.fromJson<List<QuestionOptionNew>>(
                answer, object : TypeToken<List<QuestionOptionNew>>() {}.type
            ).getOrNull(0)
        } catch (e: Exception) {
            OLog.e(TAG, "Failed to parse answer: $answer \n $e")
            null
        }

        selectedOption?.let {
            // The order value is used directly as the spinner position, so it matches the position
            // getStringAnswer reads only when orders run 1, 2, 3 and so on after the prompt.
            it.order?.toInt()?.let { order ->
                if (order < findViewById<Spinner>(R.id.spinner_answer).adapter.count) {
                    findViewById<Spinner>(R.id.spinner_answer).setSelection(order)
                }
            }
        }

    }

    override fun bind(questionView: QuestionPagedView, position: Int) {
        super.bind(questionView, position)

        // Hidden questions and a missing visibility flag both stop binding here, leaving the
        // spinner without an adapter.
        currentQuestionView?.questionNew?.isVisible?.let {
            if (!it) return
        } ?: return

        val linkedQuestion = findViewById<ImageView>(R.id.image_view_linked_question)
        val error = findViewById<TextView>(R.id.text_view_error)
        showError(error)

        val items = arrayListOf<Any>()
        items.add(
            context.getString(R.string.question_option_spinner_default)
        )
        currentQuestionView?.formQuestionOptions
            ?.sortedBy { it.order }
            ?.forEach { option ->
                items.add(option.description ?: "")
            }

        val adapter = ArrayAdapter<Any>(this.context, android.R.layout.simple_spinner_dropdown_item, items)
        findViewById<Spinner?>(R.id.spinner_answer)?.also { spinner ->
            spinner.adapter = adapter
            // A restricted survey shows the answer but blocks changing it.
            spinner.isEnabled = !surveyViewModel.isRestricted
            // Runs after the adapter is set, since setAnswer checks the selection against
            // adapter.count.
            bindAnswersPaged()
            spinner.onItemSelectedListener = SpinnerAnswerListener(spinner, this, linkedQuestion)
        }
    }
}
