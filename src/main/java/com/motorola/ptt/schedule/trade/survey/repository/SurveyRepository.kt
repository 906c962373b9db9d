/*
 * Stores each survey in a private SharedPreferences file as Gson JSON under its id. It talks to
 * the trade server through a TradeApi built anew for each call. Loading and sending use blocking
 * execute() calls, so they must run off the main thread, as SurveyViewModel does with its own
 * threads. send turns the server's reply into a SendSurveyEvent.Status and keeps the survey's
 * stored status in step: SENT on success, PENDING when the server cannot be reached.
 */
package com.motorola.ptt.schedule.trade.survey.repository

import android.content.Context
import android.util.Base64
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType
import com.motorola.ptt.schedule.trade.survey.model.QuestionNew
import com.motorola.ptt.schedule.trade.survey.model.SendSurveyEvent
import com.motorola.ptt.schedule.trade.survey.model.SurveyNew
import com.motorola.ptt.util.UrlUtils
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.io.IOException

/** Keeps the surveys on the device and sends them to the trade server. */
class SurveyRepository(private val context: Context) {

    companion object {
        const val TAG = "SurveyRepository"
        private const val PREFERENCES = "surveys"
    }

    private val gson = BaseActivity.gson
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * The base URL is read on every call. Retrofit requires it to end with a slash for the
     * relative paths of TradeApi.
     */
    private fun api(): TradeApi = Retrofit.Builder()
        .baseUrl(UrlUtils.getTradeBaseUrl(context))
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
        .create(TradeApi::class.java)

    fun getForms(): List<Form> = try {
        // A refused request has no body, which also gives an empty list.
        api().getForms().execute().body() ?: emptyList()
    } catch (e: IOException) {
        OLog.e(TAG, "Could not load the forms: $e")
        emptyList()
    }

    /** The surveys of a form, newest first. */
    fun getSurveys(formId: Long?): List<SurveyNew> =
        preferences.all.values.mapNotNull { gson.fromJson(it as String, SurveyNew::class.java) }
            .filter { it.formId == formId }
            .sortedByDescending { it.timestamp ?: 0 }

    fun getSurvey(id: String): SurveyNew? =
        preferences.getString(id, null)?.let { gson.fromJson(it, SurveyNew::class.java) }

    fun save(survey: SurveyNew) {
        preferences.edit().putString(survey.id, gson.toJson(survey)).apply()
    }

    /** Puts the changed questions into the survey and stores it. */
    fun saveQuestions(questions: List<QuestionNew>, survey: SurveyNew) {
        // Each stored question is replaced by the last changed question with the same id, so the
        // newest change wins. Changed questions that match no stored one are dropped.
        survey.questions = survey.questions.map { question -> questions.lastOrNull { it.id == question.id } ?: question }
        survey.timestamp = System.currentTimeMillis()
        save(survey)
    }

    fun send(survey: SurveyNew?, task: Task?): SendSurveyEvent.Status {
        survey ?: return SendSurveyEvent.Status.GENERIC_ERROR
        survey.timestamp = System.currentTimeMillis()
        // A task passed in takes the place of the survey's stored task id.
        val answers = SurveyAnswers(survey.id, survey.formVersion, task?.id ?: survey.taskId, survey.timestamp,
            survey.questions.map { SurveyAnswers.Answer(it.id, it.answer, image(it)) })
        return try {
            val response = api().sendSurvey(survey.formId, answers).execute()
            if (response.isSuccessful) {
                survey.status = SurveyNew.SENT
                save(survey)
                SendSurveyEvent.Status.OK
            } else {
                val error = response.errorBody()?.string()
                OLog.e(TAG, "Survey refused: $error")
                // The refusal body is read as a JSON object, so {"error":"formAlreadyAnswered"}
                // gives FORM_ALREADY_ANSWERED. A body that is not JSON or has no such string gives
                // GENERIC_ERROR. The survey is not saved again on this path.
                SendSurveyEvent.Status.fromCode(
                    try { gson.fromJson(error, Map::class.java)?.get("error") as? String } catch (e: Exception) { null })
            }
        } catch (e: IOException) {
            OLog.e(TAG, "Could not send the survey: $e")
            // When the server cannot be reached, the survey is kept as pending, so it opens
            // read-only.
            survey.status = SurveyNew.PENDING
            save(survey)
            SendSurveyEvent.Status.FORM_NO_INTERNET
        }
    }

    /** An image or photo answer is a file on the device: its content goes with the answers. */
    private fun image(question: QuestionNew): String? =
        if (question.type != FormQuestionType.IMAGE && question.type != FormQuestionType.PHOTO) null
        else question.answer?.let { File(it) }?.takeIf { it.length() > 0 }
            ?.let { Base64.encodeToString(it.readBytes(), Base64.NO_WRAP) }
}
