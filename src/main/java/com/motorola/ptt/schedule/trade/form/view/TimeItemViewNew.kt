/*
 * A survey question row for time answers. Its text field is read-only and opens a
 * TimePickerDialog, and the chosen hour and minute live in the inherited calendar. Answers go in
 * and out in a fixed 24-hour pattern through setAnswer and getStringAnswer, while the field shows
 * the same time in the device's 12- or 24-hour pattern. bind configures the field, the restriction
 * state and the error display for each visible question.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.app.TimePickerDialog
import android.content.Context
import android.text.InputType
import android.view.LayoutInflater
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.survey.model.QuestionPagedView
import com.motorola.ptt.schedule.trade.survey.view.SurveyActivityNew
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.util.setSafeOnClickListener
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class TimeItemViewNew(
    surveyActivity: SurveyActivityNew,
    surveyViewModel: SurveyViewModel,
) : QuestionItemViewNew(surveyActivity, surveyViewModel) {

    companion object {
        const val TAG = "TimeItemViewNew"
        const val TWELVE_HOUR_PATTERN = "hh:mm a"
        const val TWENTY_FOUR_HOUR_PATTERN = "HH:mm"
    }

    /**
     * Read once at construction, so a later change to the device setting affects only rows created
     * afterwards.
     */
    private val is24HourFormat: Boolean = android.text.format.DateFormat.is24HourFormat(context)
    // Stored answers always use the 24-hour pattern, independent of the device setting
    private val remoteDateFormat = SimpleDateFormat(TWENTY_FOUR_HOUR_PATTERN, Locale.getDefault())
    /**
     * Used only for display; for example, 14:30 shows as 02:30 PM in a 12-hour English locale.
     */
    private val dateFormat: SimpleDateFormat = if (is24HourFormat){
        SimpleDateFormat(TWENTY_FOUR_HOUR_PATTERN, Locale.getDefault())
    } else {
        SimpleDateFormat(TWELVE_HOUR_PATTERN, Locale.getDefault())
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.item_question_text, this)
            .layoutParams =
            RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
    }

    /**
     * The field text only tells whether an answer exists; the value itself comes from calendar in
     * the 24-hour pattern. An empty field gives "" and a filled one gives a value such as "09:05".
     */
    override fun getStringAnswer() =
        findViewById<TextInputEditText>(R.id.edit_text_answer)?.text?.let {
            if (it.isNotEmpty()) {
                remoteDateFormat.format(calendar.time)
            } else ""
        } ?: ""

    override fun setAnswer(answer: String) {
        // A successful parse also moves calendar to the parsed time, so the picker later opens
        // there. On failure calendar keeps its old time and the field is set to an empty string.
        val formatedAnswer = try {
            remoteDateFormat.parse(answer)?.let {
                calendar.time = it
                dateFormat.format(it)
            }
        } catch (e: Exception) {
            OLog.e(TAG, "Failed to parse answer: $answer \n $e")
            ""
        }

        findViewById<TextInputEditText>(R.id.edit_text_answer)?.setText(formatedAnswer)
    }

    override fun bind(questionView: QuestionPagedView, position: Int) {
        super.bind(questionView, position)

        // Rows whose question is not visible stop here, after the base bind.
        if (currentQuestionView?.questionNew?.isVisible != true) return

        findViewById<TextInputLayout>(R.id.input_layout_answer)?.isCounterEnabled = false

        findViewById<TextInputEditText>(R.id.edit_text_answer).apply {
            hint = context.getString(R.string.hint_answer)
            // TYPE_NULL together with no focus keeps the keyboard away, so the click that opens
            // the picker is the only way to enter a time.
            inputType = InputType.TYPE_NULL
            isFocusable = false
            setSafeOnClickListener {
                showHourPicker(context)
            }
        }

        findViewById<TextInputLayout>(R.id.input_layout_answer).isEnabled =
            !surveyViewModel.isRestricted
        findViewById<TextInputEditText>(R.id.edit_text_answer).isEnabled =
            !surveyViewModel.isRestricted

        bindAnswersPaged()

        findViewById<TextInputLayout>(R.id.input_layout_answer).apply {
            val hasError = currentQuestionView?.questionNew?.let {
                isIncomplete(it)
            } ?: false

            // setCompoundDrawables uses the drawable's bounds as given, so they are set to its
            // intrinsic size first; the clock icon is placed only on the no-error path.
            if (hasError) {
                error = context.getString(R.string.error_question_mandatory)
                errorIconDrawable =
                    ContextCompat.getDrawable(context, R.drawable.ic_alert_small)
            } else {
                error = null
                errorIconDrawable = null
                val drawable = ContextCompat.getDrawable(context, R.drawable.ic_clock_time)
                drawable?.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                findViewById<TextInputEditText>(R.id.edit_text_answer)
                    .setCompoundDrawables(null, null, drawable, null)
            }
        }
    }

    private fun showHourPicker(context: Context) {
        // Acts only while the picker view is shown. It updates calendar, shows the time in the
        // display pattern and stores the 24-hour form on the question. For example, choosing 9:05
        // shows 09:05 AM on a 12-hour English device and saves "09:05".
        val listener = TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
            if (view.isShown) {
                calendar.apply {
                    set(Calendar.HOUR_OF_DAY, hourOfDay)
                    set(Calendar.MINUTE, minute)
                }
                findViewById<TextInputEditText>(R.id.edit_text_answer).setText(
                    dateFormat.format(calendar.time)
                )
                currentQuestionView?.questionNew?.answer = getStringAnswer()
            }
        }

        // The dialog opens at calendar's current hour and minute and follows the device's clock
        // format.
        TimePickerDialog(
            context,
            listener,
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            is24HourFormat
        ).apply {
            setTitle(context.getString(R.string.workday_delay_offset_choose_time))
            show()
        }
    }
}
