/*
 * Talks to the public profile server through a Retrofit interface built against its URL on every
 * call. Work runs on one shared single-thread executor, so sends and fetches run in order. Results
 * are delivered on that thread, not the main one. Pictures travel as Base64 inside the profile:
 * sendProfile encodes the local file, and save decodes a received image into the file and clears
 * the field.
 */
package com.motorola.ptt.repository

import android.content.Context
import android.util.Base64
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.util.UrlUtils
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import java.io.File
import java.util.concurrent.Executors

/**
 * The client of the public profile server: sends my profile, fetches mine and other users'. Requests
 * run on one app-wide thread, so they outlive the screen that asked for them.
 */
class ProfileRepository(context: Context) {

    private interface ProfileApi {
        @POST("profiles")
        fun sendProfile(@Body profile: Profile): Call<Unit>

        @GET("profiles/{ufmi}")
        fun getProfile(@Path("ufmi") ufmi: String): Call<Profile>

        @POST("profiles/search")
        fun searchProfiles(@Body ufmis: List<String>): Call<List<Profile>>

        @POST("discovery")
        fun discover(@Body numbers: List<String>): Call<List<String>>
    }

    private val context = context.applicationContext

    /**
     * Built on every call, so a changed server URL takes effect on the next request.
     */
    private fun api(): ProfileApi = Retrofit.Builder()
        .baseUrl(UrlUtils.getPublicProfileServerUrl(context))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ProfileApi::class.java)

    /** Sends [profile] with my picture, if I have one, and keeps it as my profile once the server has it. */
    fun sendProfile(profile: Profile) {
        executor.execute {
            val file = File(profile.getImagePath(context))
            val sent = profile.copy(image = if (file.exists()) Base64.encodeToString(file.readBytes(), Base64.NO_WRAP) else null)
            // My profile is stored locally only after the server answered, so a failed send leaves
            // the stored name as it was.
            if (api().sendProfile(sent).bodyOrNull(TAG) != null) ProfileUtils.saveMyProfile(context, profile)
        }
    }

    /** Fetches my profile (name and picture) from the server and keeps it; [result] gets it, or null. */
    fun getMyProfile(forceRefresh: Boolean, result: (Profile?) -> Unit) {
        executor.execute {
            val mine = ProfileUtils.getMyProfile(context)!!
            // When a name is already stored and no refresh is forced, the stored profile is
            // returned without any request.
            val fetched = if (forceRefresh || mine.name == null)
                api().getProfile(mine.ufmi).bodyOrNull(TAG) else mine
            fetched?.let { save(it); ProfileUtils.saveMyProfile(context, it) }
            result(fetched)
        }
    }

    /** Fetches the profiles of [profiles]' addresses that the server knows and keeps their pictures. */
    fun getProfiles(
        profiles: List<Profile>,
        shouldFetchRemote: Boolean = true,
        result: ((List<Profile>) -> Unit)? = null
    ) {
        // With shouldFetchRemote false, nothing is requested and result is never called.
        if (!shouldFetchRemote) return
        executor.execute {
            // A failed search counts as no matches, so result still runs, with an empty list.
            val found = api().searchProfiles(profiles.map { it.ufmi }).bodyOrNull(TAG) ?: emptyList()
            found.forEach { save(it) }
            result?.invoke(found)
        }
    }

    private fun save(profile: Profile) {
        profile.image?.let { File(profile.getImagePath(context)).writeBytes(Base64.decode(it, Base64.DEFAULT)) }
        profile.image = null
    }

    /** The addresses among the phone [numbers] that the discovery server knows, or null when it can't say. Blocking. */
    fun discover(numbers: List<String>): List<String>? = api().discover(numbers).bodyOrNull(TAG)

    companion object {
        private const val TAG = "ProfileRepository"
        private val executor = Executors.newSingleThreadExecutor()
    }
}
