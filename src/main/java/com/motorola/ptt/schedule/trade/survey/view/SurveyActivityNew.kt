/*
 * Edits or views one survey. The view model holds the survey, one RecyclerView row per question
 * edits its answer in place, and every change goes through SurveyViewModel.changeQuestion. The
 * send button checks mandatory answers first, and back or up saves. Both go through
 * saveQuestionsAndPost, and the saveSurveyCase observer then opens SurveyProgressActivityNew or
 * closes the screen. Rows that start other screens get their results in onActivityResult, which
 * finds the question, stores the answer and redraws the rows.
 */
package com.motorola.ptt.schedule.trade.survey.view

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType
import com.motorola.ptt.schedule.trade.form.view.BarcodeItemViewNew
import com.motorola.ptt.schedule.trade.form.view.ImageItemViewNew
import com.motorola.ptt.schedule.trade.form.view.QuestionItemViewNew
import com.motorola.ptt.schedule.trade.form.view.SpinnerItemViewNew
import com.motorola.ptt.schedule.trade.form.view.SurveyProgressActivityNew
import com.motorola.ptt.schedule.trade.form.view.TimeItemViewNew
import com.motorola.ptt.schedule.trade.survey.model.SurveyNew
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.schedule.trade.survey.viewmodel.saveQuestionsAndPost
import com.motorola.ptt.util.setSafeOnClickListener
import com.motorola.ptt.util.toVisibility
import java.io.File

/**
 * The questions of one survey. Started with the form ("extra_form_value"), the task ("extra_task_value")
 * and, to open a stored survey, that survey ("extra_survey_answers_value").
 */
class SurveyActivityNew : BaseActivity() {

    companion object {
        const val TAG = "SurveyActivityNew"
        const val EXTRA_FORM = "extra_form_value"
        const val EXTRA_TASK = "extra_task_value"
        const val EXTRA_SURVEY = "extra_survey_answers_value"
    }

    lateinit var surveyViewModel: SurveyViewModel
    private var currentTask: Task? = null
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_survey)
        setSupportActionBar(findViewById<Toolbar>(R.id.tool_bar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        surveyViewModel = ViewModelProvider(this).get(SurveyViewModel::class.java)
        val form = intent.getStringExtra(EXTRA_FORM)?.let { gson.fromJson(it, Form::class.java) }
        currentTask = intent.getStringExtra(EXTRA_TASK)?.let { gson.fromJson(it, Task::class.java) }
        // The view model outlives a rotation, so the intent is read only on first creation.
        // Reading it again would replace the survey in memory and, for a new survey, store another
        // one.
        if (surveyViewModel.currentSurveyNew == null) {
            val survey = intent.getStringExtra(EXTRA_SURVEY)?.let { gson.fromJson(it, SurveyNew::class.java) }
            surveyViewModel.loadSurvey(form, currentTask, survey)
        }
        title = form?.name

        recyclerView = findViewById<RecyclerView>(R.id.recycler_view_questions).apply {
            layoutManager = LinearLayoutManager(this@SurveyActivityNew)
            // The adapter takes the question list once, so replace the adapter to show a changed
            // list.
            adapter = QuestionAdapter()
        }
        findViewById<Button>(R.id.btn_send).apply {
            // This is read after loadSurvey, so a sent or pending survey has no send button.
            visibility = (!surveyViewModel.isRestricted).toVisibility()
            setSafeOnClickListener { send() }
        }

        surveyViewModel.saveSurveyCase.observe(this) { case ->
            when (case) {
                // The survey is handed on as JSON in its state at this moment. The progress
                // screen's result comes back under SEND_SURVEY.
                SaveSurveyCase.SEND -> startActivityForResult(
                    Intent(this, SurveyProgressActivityNew::class.java)
                        .putExtra(EXTRA_TASK, currentTask?.let { gson.toJson(it) })
                        .putExtra(EXTRA_SURVEY, gson.toJson(surveyViewModel.currentSurveyNew)),
                    ActivityAction.SEND_SURVEY.value
                )
                else -> finish()
            }
        }
    }

    private fun send() {
        if (surveyViewModel.hasIncompleteQuestions()) {
            surveyViewModel.showErrors = true
            // Every row rebinds, so each empty mandatory question shows its error now that
            // showErrors is set.
            recyclerView.adapter?.notifyDataSetChanged()
            Toast.makeText(this, R.string.error_question_mandatory, Toast.LENGTH_SHORT).show()
        } else {
            surveyViewModel.saveQuestionsAndPost(SaveSurveyCase.SEND)
        }
    }

    override fun onBackPressed() {
        // A read-only survey has nothing to save, so it closes at once. Otherwise closing is left
        // to the saveSurveyCase observer.
        if (surveyViewModel.isRestricted) super.onBackPressed()
        else surveyViewModel.saveQuestionsAndPost(SaveSurveyCase.SAVE)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The up arrow follows the same path as back.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            ActivityAction.SEND_SURVEY.value -> {
                // The send outcome is passed through to whoever started this screen.
                setResult(resultCode, data)
                finish()
            }
            ActivityAction.ACTION_BARCODE.value -> if (resultCode == Activity.RESULT_OK && data != null) {
                // The scan screen returns the extras it was given plus "extra_barcode". The
                // question is matched by both id and themeId, and no match makes changeQuestion do
                // nothing.
                val id = data.getSerializableExtra("extra_question_id") as Long?
                val themeId = data.getStringExtra("extra_question_theme_id")
                surveyViewModel.changeQuestion(
                    surveyViewModel.questionViews().firstOrNull { it.questionNew?.id == id && it.questionNew?.themeId == themeId },
                    data.getStringExtra("extra_barcode")
                )
                // Rebinds the rows so the barcode field shows the stored code.
                recyclerView.adapter?.notifyDataSetChanged()
            }
            ActivityAction.ACTION_GALLERY.value, ActivityAction.ACTION_CAMERA.value -> {
                // Gallery and camera answers share one file per survey and question, so a new
                // picture replaces the old one. Without a survey or a question id nothing is
                // stored.
                val path = surveyViewModel.imagePath(surveyViewModel.currentQuestionView?.questionNew) ?: return
                if (resultCode == Activity.RESULT_OK) try {
                    if (requestCode == ActivityAction.ACTION_GALLERY.value) {
                        data?.data?.let { uri ->
                            contentResolver.openInputStream(uri)?.use { input ->
                                File(path).outputStream().use { input.copyTo(it) }
                            }
                        }
                    } else {
                        // The camera wrote to externalPhotoPath, and the copy overwrites any
                        // earlier picture.
                        surveyViewModel.externalPhotoPath?.let { File(it).copyTo(File(path), true) }
                    }
                } catch (e: Exception) {
                    OLog.e(TAG, "Could not keep the picture: $e")
                }
                // The path is the answer. SurveyRepository.image sends the file's content only
                // when the file is not empty.
                surveyViewModel.changeQuestion(surveyViewModel.currentQuestionView, path)
                // When shouldRecreateAdapter is set, a new adapter rebuilds the rows from the
                // current question list. The flag is cleared so this happens once.
                if (surveyViewModel.shouldRecreateAdapter) {
                    surveyViewModel.shouldRecreateAdapter = false
                    recyclerView.adapter = QuestionAdapter()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked. The photo goes to the row found by
        // currentQuestionPosition, and nothing happens if that row is not laid out or is not an
        // image row.
        if (requestCode == ActivityAction.IMAGE_REQUEST_PERMISSION.value &&
            grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        ) {
            (recyclerView.findViewHolderForAdapterPosition(surveyViewModel.currentQuestionPosition)
                ?.itemView as? ImageItemViewNew)?.addPhoto()
        }
    }

    /** One row per question, made by the question view of its type. */
    inner class QuestionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val questions = surveyViewModel.questionViews()

        override fun getItemCount() = questions.size

        /**
         * Each question type is its own view type, and a missing type gives -1.
         */
        override fun getItemViewType(position: Int) = questions[position].questionNew?.type?.ordinal ?: -1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // getOrNull maps -1 or an unknown ordinal to null, so any type not listed, or none,
            // gets an image row.
            val view = when (FormQuestionType.values().getOrNull(viewType)) {
                FormQuestionType.TIME -> TimeItemViewNew(this@SurveyActivityNew, surveyViewModel)
                FormQuestionType.LIST -> SpinnerItemViewNew(this@SurveyActivityNew, surveyViewModel)
                FormQuestionType.BARCODE -> BarcodeItemViewNew(this@SurveyActivityNew, surveyViewModel)
                else -> ImageItemViewNew(this@SurveyActivityNew, surveyViewModel)
            }
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as QuestionItemViewNew).bind(questions[position], position)
        }
    }
}
