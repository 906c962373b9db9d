/*
 * Retrofit interface for the subscription service, built against the server from
 * SubscriptionLoginRetrieval.getServerUrl. login posts to a URL given on each call, while
 * getFeatures is resolved against the base URL.
 */
package com.motorola.ptt.subscription

import android.content.Context
import com.motorola.ptt.subscription.SubscriptionLoginRetrieval.SubscriptionLoginResult
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/** The subscription service: the sign-in and the account's features. */
interface SubscriptionApi {
    /** [userdata] is "user;base64(password)"; a refused sign-in answers the result too, as an error. */
    @POST
    fun login(@Url url: String, @Body userdata: String): Call<SubscriptionLoginResult>

    @GET("features")
    fun getFeatures(@Query("user") user: String): Call<Map<String, Boolean>>

    companion object {
        // The scalars converter comes first so that login's String body is sent as raw text rather
        // than as a JSON string; Gson reads the JSON replies.
        fun create(context: Context): SubscriptionApi = Retrofit.Builder()
            .baseUrl(SubscriptionLoginRetrieval.getServerUrl(context))
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(SubscriptionApi::class.java)
    }
}
