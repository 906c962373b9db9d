/*
 * Holds the survey being edited and the screen state around it, surviving rotation. The rows and
 * the screen get QuestionPagedView wrappers around the survey's own QuestionNew objects. So when
 * changeQuestion writes an answer, it changes the survey itself and records the question in
 * cachedQuestions for the next save. Network calls run on plain threads and deliver their results
 * through postValue to the LiveData fields.
 */
package com.motorola.ptt.schedule.trade.survey.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.survey.model.QuestionNew
import com.motorola.ptt.schedule.trade.survey.model.QuestionPagedView
import com.motorola.ptt.schedule.trade.survey.model.SendSurveyEvent
import com.motorola.ptt.schedule.trade.survey.model.SurveyNew
import com.motorola.ptt.schedule.trade.survey.repository.SurveyRepository
import com.motorola.ptt.schedule.trade.survey.view.SaveSurveyCase
import java.io.File

class SurveyViewModel(application: Application) : AndroidViewModel(application) {

    val surveyRepository = SurveyRepository(application)

    /** Questions changed since the last save. */
    val cachedQuestions = mutableListOf<QuestionNew>()
    var currentSurveyNew: SurveyNew? = null
    val saveSurveyCase = MutableLiveData<SaveSurveyCase>()
    private val sendSurveyEventData = MutableLiveData<SendSurveyEvent>()
    val sendSurveyEvent: LiveData<SendSurveyEvent> get() = sendSurveyEventData
    val forms = MutableLiveData<List<Form>>()

    /** A sent survey is shown read-only. */
    var isRestricted = false
    /** Set once the user tried to send with mandatory questions left empty. */
    var showErrors = false

    // The question whose gallery, camera or permission result is awaited
    var currentQuestionPosition = -1
    var currentQuestionView: QuestionPagedView? = null
    var shouldRecreateAdapter = false
    var externalPhotoPath: String? = null

    /** Opens a stored survey, or starts a new one for the form (and task). */
    fun loadSurvey(form: Form?, task: Task?, survey: SurveyNew?) {
        // A stored copy of the passed survey wins over the intent's copy. With no survey, a new
        // one is built from the form and saved at once, so it appears in the form's history.
        currentSurveyNew = survey?.let { surveyRepository.getSurvey(it.id) ?: it }
            ?: SurveyNew(formId = form?.id, formVersion = form?.version, taskId = task?.id,
                timestamp = System.currentTimeMillis(), questions = form?.questions ?: emptyList())
                .also { surveyRepository.save(it) }
        // Pending and sent surveys are read-only.
        isRestricted = currentSurveyNew?.isWorking() != true
    }

    /**
     * Each call makes new wrappers around the same question objects.
     */
    fun questionViews(): List<QuestionPagedView> = currentSurveyNew?.questions?.map { QuestionPagedView(it) } ?: emptyList()

    fun hasIncompleteQuestions() = currentSurveyNew?.questions?.any {
        it.isVisible == true && it.isMandatory == true && isEmptyAnswer(it.answer)
    } ?: false

    /**
     * "[]" is the empty answer of a list question, so null, "", "  " and "[]" all count as
     * unanswered.
     */
    fun isEmptyAnswer(answer: String?) = answer.isNullOrBlank() || answer == "[]"

    /** Where the picture that answers the question is kept. */
    fun imagePath(question: QuestionNew?): String? {
        val survey = currentSurveyNew ?: return null
        val id = question?.id ?: return null
        // The folder is created on each call. The file name is the survey id, an underscore and
        // the question id, with ".jpg".
        val dir = File(getApplication<Application>().filesDir, "survey_images").apply { mkdirs() }
        return File(dir, "${survey.id}_$id.jpg").path
    }

    fun changeQuestion(questionView: QuestionPagedView?, answer: String?) {
        val question = questionView?.questionNew ?: return
        question.answer = answer
        // The same question may be added several times; saveQuestions keeps the last.
        cachedQuestions.add(question)
        saveQuestionsForChange()
    }

    fun deleteImage(question: QuestionNew) {
        imagePath(question)?.let { File(it).delete() }
    }

    fun loadForms() {
        Thread { forms.postValue(surveyRepository.getForms()) }.start()
    }

    fun getSurveys(formId: Long?) = surveyRepository.getSurveys(formId)

    fun sendSurveyNew(task: Task?) {
        val survey = currentSurveyNew
        // The survey is taken before the thread starts, so a later change of currentSurveyNew does
        // not affect this send.
        Thread { sendSurveyEventData.postValue(SendSurveyEvent(surveyRepository.send(survey, task))) }.start()
    }
}
