/*
 * Lists the stored surveys of one form and opens SurveyActivityNew to continue one of them or to
 * start a new one. The form arrives from the intent as JSON. When it is absent, the activity asks
 * the view model for the forms and takes the first one loaded. showForm redraws everything from
 * currentForm and reads the surveys from storage each time. It runs on create, on every resume and
 * when the forms arrive, so surveys saved in the survey screen show on return.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.survey.model.Survey
import com.motorola.ptt.schedule.trade.survey.view.SurveyActivityNew
import com.motorola.ptt.schedule.trade.survey.view.SurveyAdapter
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.util.setSafeOnClickListener
import com.motorola.ptt.util.toVisibility

/**
 * A form and the history of its surveys. Started with the form ("extra_form_value") and the task
 * ("extra_task_value"); without a form it shows the first form of the trade server.
 */
class FormActivity : BaseActivity() {

    private var currentForm: Form? = null
    private var currentTask: Task? = null
    private lateinit var surveyViewModel: SurveyViewModel
    private lateinit var surveyAdapter: SurveyAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form)
        setSupportActionBar(findViewById<Toolbar>(R.id.tool_bar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        surveyViewModel = ViewModelProvider(this).get(SurveyViewModel::class.java)
        // Form and task come as Gson JSON strings, and a missing extra leaves them null.
        currentForm = intent.getStringExtra(SurveyActivityNew.EXTRA_FORM)?.let { gson.fromJson(it, Form::class.java) }
        currentTask = intent.getStringExtra(SurveyActivityNew.EXTRA_TASK)?.let { gson.fromJson(it, Task::class.java) }

        surveyAdapter = SurveyAdapter(this, currentForm, currentTask)
        findViewById<RecyclerView>(R.id.recycler_view_surveys).apply {
            layoutManager = LinearLayoutManager(this@FormActivity)
            adapter = surveyAdapter
        }
        // Passing no survey makes the survey screen start a new one.
        findViewById<Button>(R.id.btn_new_survey).setSafeOnClickListener { openSurvey(null) }

        if (currentForm == null) {
            // This observer is registered only when no form was passed. An empty list leaves
            // currentForm null and the new-survey button disabled.
            surveyViewModel.forms.observe(this) { forms ->
                currentForm = forms.firstOrNull()
                showForm()
            }
            surveyViewModel.loadForms()
        }
        // This runs before any forms arrive, so the empty state and the disabled button show while
        // they load.
        showForm()
    }

    override fun onResume() {
        super.onResume()
        showForm()
    }

    private fun showForm() {
        title = currentForm?.name
        surveyAdapter.currentForm = currentForm
        // With no form there are no surveys: the list is emptied rather than filtered by a null
        // id.
        val surveys = currentForm?.let { surveyViewModel.getSurveys(it.id) } ?: emptyList()
        surveyAdapter.setItems(surveys)
        findViewById<TextView>(R.id.text_view_empty).visibility = surveys.isEmpty().toVisibility()
        findViewById<Button>(R.id.btn_new_survey).isEnabled = currentForm != null
    }

    fun onSurveyClick(survey: Survey) = openSurvey(survey)

    private fun openSurvey(survey: Survey?) {
        // Everything goes as JSON. A null survey extra asks for a new survey, and a given one
        // reopens that survey.
        startActivity(
            Intent(this, SurveyActivityNew::class.java)
                .putExtra(SurveyActivityNew.EXTRA_FORM, gson.toJson(currentForm))
                .putExtra(SurveyActivityNew.EXTRA_TASK, currentTask?.let { gson.toJson(it) })
                .putExtra(SurveyActivityNew.EXTRA_SURVEY, survey?.let { gson.toJson(it) })
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
