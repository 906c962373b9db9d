package com.motorola.ptt.repository

import android.content.Context
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.util.UrlUtils
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * The client of the public profile server: sends my profile, fetches mine and other users'. Requests
 * run on one app-wide thread, so they outlive the screen that asked for them.
 */
class ProfileRepository(context: Context) {
    private val context = context.applicationContext
    private val gson = Gson()

    /** Sends [profile] with my picture, if I have one, and keeps it as my profile once the server has it. */
    fun sendProfile(profile: Profile) {
        executor.execute {
            val file = File(profile.getImagePath(context))
            val sent = profile.copy(image = if (file.exists()) Base64.encodeToString(file.readBytes(), Base64.NO_WRAP) else null)
            if (request("POST", "profiles", gson.toJson(sent)) != null) ProfileUtils.saveMyProfile(context, profile)
        }
    }

    /** Fetches my profile (name and picture) from the server and keeps it; [result] gets it, or null. */
    fun getMyProfile(forceRefresh: Boolean, result: (Profile?) -> Unit) {
        executor.execute {
            val mine = ProfileUtils.getMyProfile(context)!!
            val fetched = if (forceRefresh || mine.name == null)
                request("GET", "profiles/" + mine.ufmi, null)?.let { gson.fromJson(it, Profile::class.java) } else mine
            fetched?.let { save(it); ProfileUtils.saveMyProfile(context, it) }
            result(fetched)
        }
    }

    /** Fetches the profiles of [profiles]' addresses that the server knows and keeps their pictures. */
    fun getProfiles(
        profiles: List<Profile>,
        shouldFetchRemote: Boolean = true,
        shouldFetchRemoteSettings: Boolean = false,
        result: ((List<Profile>) -> Unit)? = null
    ) {
        if (!shouldFetchRemote) return
        executor.execute {
            val found: List<Profile> = request("POST", "profiles/search", gson.toJson(profiles.map { it.ufmi }))
                ?.let { gson.fromJson(it, object : TypeToken<List<Profile>>() {}.type) } ?: emptyList()
            found.forEach { save(it) }
            result?.invoke(found)
        }
    }

    private fun save(profile: Profile) {
        profile.image?.let { File(profile.getImagePath(context)).writeBytes(Base64.decode(it, Base64.DEFAULT)) }
        profile.image = null
    }

    /** The answer's body, or null on any failure. */
    internal fun request(method: String, path: String, body: String?): String? = try {
        val connection = URL(UrlUtils.getPublicProfileServerUrl(context) + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        if (connection.responseCode in 200..299) connection.inputStream.bufferedReader().use { it.readText() } else null
    } catch (e: Exception) {
        OLog.w(TAG, "$method $path failed: $e")
        null
    }

    companion object {
        private const val TAG = "ProfileRepository"
        private const val TIMEOUT_MS = 15000
        private val executor = Executors.newSingleThreadExecutor()
    }
}
