/*
 * Declares the trade server's two calls for Retrofit. SurveyAnswers is sent as the Gson JSON body
 * of a survey.
 */
package com.motorola.ptt.schedule.trade.survey.repository

import com.motorola.ptt.schedule.trade.form.model.Form
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** The trade server: the forms to fill, and the surveys that answer them. */
interface TradeApi {

    @GET("forms")
    fun getForms(): Call<List<Form>>

    /**
     * No reply body is read on success.
     */
    @POST("forms/{formId}/surveys")
    fun sendSurvey(@Path("formId") formId: Long?, @Body answers: SurveyAnswers): Call<Void>
}

data class SurveyAnswers(
    val surveyId: String,
    val formVersion: Int?,
    val taskId: String?,
    val timestamp: Long?,
    val answers: List<Answer>
) {
    /**
     * image carries the Base64 picture for image and photo questions, and is null otherwise.
     */
    data class Answer(val questionId: Long?, val answer: String?, val image: String? = null)
}
