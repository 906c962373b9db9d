/*
 * Shows the outcome of submitting a survey. It reads a task and an optional saved survey from the
 * launching intent as JSON, asks SurveyViewModel to send them, and waits on its sendSurveyEvent
 * stream. Each event fills the progress screen with a time, an error title and description, and a
 * status icon, and arms the confirm button. Pressing that button logs the analytics state chosen
 * for the event, returns the status id to the caller with RESULT_OK and finishes.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.lifecycle.ViewModelProvider
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.trade.survey.model.SendSurveyEvent
import com.motorola.ptt.schedule.trade.survey.model.SurveyNew
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.schedule.view.BaseProgressActivity
import com.motorola.ptt.util.setSafeOnClickListener
import com.motorola.ptt.util.toVisibility
import java.text.SimpleDateFormat
import java.util.Locale

class SurveyProgressActivityNew : BaseProgressActivity() {

    companion object {
        const val TAG = "SurveyProgressActivityNew"
    }

    private var surveyViewModel: SurveyViewModel? = null
    private var currentTask: Task? = null
    /**
     * Overwritten by each handled event and read only when the confirm button is pressed, so the
     * logged state matches the last event shown.
     */
    private var progressState = AnalyticsWrapper.SurveyProgressState.GENERIC_ERROR

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.schedule_progress_screen)

        // Must exist before loadData runs, because loadData stores the parsed survey on it; if it
        // were still null the parsed survey would be dropped without any log.
        surveyViewModel = ViewModelProvider(this).get(SurveyViewModel::class.java)

        intent?.extras?.let { loadData(it) }

        // Runs after loadData, so what gets sent is the parsed task, or null when the task extra
        // is missing or cannot be parsed.
        surveyViewModel?.sendSurveyNew(currentTask)

        surveyViewModel?.sendSurveyEvent?.observe(this, this::handleSendSurveyEvent)

        findViewById<TextView>(R.id.text_view_event).text =
            getString(R.string.sending_answers_label)
        // Stays hidden until handleSendSurveyEvent makes it visible and gives it a click handler.
        findViewById<Button>(R.id.btn_understand).visibility = View.GONE
    }

    /**
     * Both extras are optional. A missing or malformed survey leaves the view model's current
     * survey unchanged, and a missing or malformed task leaves currentTask null; each case is only
     * logged.
     */
    private fun loadData(bundle: Bundle) {
        bundle.getString("extra_survey_answers_value").let {
            if (it == null) {
                OLog.d(TAG, "No survey yet, it's a new one")
                return@let
            }

            try {
                surveyViewModel?.currentSurveyNew = BaseActivity.gson.fromJson(it, SurveyNew::class.java)
            } catch (e: Exception) {
                OLog.e(TAG, "Could not parse current survey from $it\nError: $e")
            }
        }

        bundle.getString("extra_task_value").let {
            if (it != null) {
                try {
                    currentTask = BaseActivity.gson.fromJson(it, Task::class.java)
                } catch (e: Exception) {
                    OLog.e(TAG, "Could not parse current form from $it\nError:" + e)
                }
            } else {
                OLog.e(TAG, "No form initialized.")
            }
        }
    }

    /**
     * The listener is set first, and the when then picks texts, icon and analytics state by
     * status. OK shows only the sent time with the check icon. FORM_NO_INTERNET shows the sent
     * time plus the error title with the no-connection icon. Every other status shows just the
     * error title with the generic error icon.
     */
    private fun handleSendSurveyEvent(sendSurveyEvent: SendSurveyEvent) {
        findViewById<Button>(R.id.btn_understand)?.setSafeOnClickListener {
            AnalyticsWrapper.logSurveyProgressState(progressState)

            val intent = Intent()
            intent.putExtra("extra_survey_result", sendSurveyEvent.status.stringId)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        var eventText: String? = null
        var errorText: String? = null
        @DrawableRes
        var imageRes = R.drawable.ic_circle_check
        when (sendSurveyEvent.status) {
            SendSurveyEvent.Status.OK -> {
                progressState = AnalyticsWrapper.SurveyProgressState.OK
                eventText = getString(sendSurveyEvent.status.titleResource, getEventTime())
            }
            SendSurveyEvent.Status.FORM_NO_INTERNET -> {
                progressState = AnalyticsWrapper.SurveyProgressState.NO_INTERNET
                eventText = getString(R.string.sent_answers_label, getEventTime())
                errorText = getString(sendSurveyEvent.status.titleResource)
                imageRes = R.drawable.ic_circle_no_connection
            }
            else -> {
                errorText = getString(sendSurveyEvent.status.titleResource)
                imageRes = R.drawable.ic_circle_generic_error
                // The same stringId becomes the activity result, so one key both selects the
                // analytics state here and tells the caller what happened.
                setErrorProgressState(sendSurveyEvent.status.stringId)
            }
        }

        findViewById<ProgressBar>(R.id.progress_bar).progress = 100

        findViewById<Button>(R.id.btn_understand).visibility = View.VISIBLE
        eventText?.let {
            findViewById<TextView>(R.id.text_view_event).text = it
        }
        // For statuses in the else branch eventText stays null, so this hides the sending label
        // that onCreate set.
        findViewById<TextView>(R.id.text_view_event).visibility =
            (!eventText.isNullOrBlank()).toVisibility()

        errorText?.let {
            findViewById<TextView>(R.id.text_view_error).text = it
            findViewById<TextView>(R.id.text_view_error).visibility = View.VISIBLE
        }

        // Shown only when the status's description text is non-blank.
        findViewById<TextView>(R.id.text_view_error_description)?.apply {
            text = getString(sendSurveyEvent.status.descriptionResource)
            visibility = (!text.isNullOrBlank()).toVisibility()
        }

        findViewById<ImageView>(R.id.image_view_check)?.apply {
            setImageResource(imageRes)
            visibility = View.VISIBLE
        }
    }

    /**
     * Formats the saved survey's timestamp, or the current time when there is none, as hours and
     * minutes, for example 14:05. If formatting throws, the localized now label is returned
     * instead.
     */
    private fun getEventTime() =
        (surveyViewModel?.currentSurveyNew?.timestamp ?: System.currentTimeMillis()).let {
            val dateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
            try {
                dateFormat.format(it)
            } catch (e: Exception) {
                OLog.e(TAG, "Could not format $it to HH:mm format.")
                getString(R.string.now_label)
            }
        }

    private fun setErrorProgressState(error: String?){
        // Maps the error key to an analytics state. Null or any unlisted key falls back to
        // GENERIC_ERROR.
        progressState = when (error) {
            "formVersionMismatch" ->
                AnalyticsWrapper.SurveyProgressState.FORM_VERSION_MISMATCH
            "answerOutsideTaskEventTimeframe" ->
                AnalyticsWrapper.SurveyProgressState.TASK_WITH_ANSWER_OUT
            "taskNotStarted" ->
                AnalyticsWrapper.SurveyProgressState.TASK_NOT_STARTED
            "formAlreadyAnswered" ->
                AnalyticsWrapper.SurveyProgressState.FORM_ALREADY_ANSWERED
            else -> AnalyticsWrapper.SurveyProgressState.GENERIC_ERROR
        }
    }
}
