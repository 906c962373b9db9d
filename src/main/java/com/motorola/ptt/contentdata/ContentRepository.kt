/*
 * Uploads a file to the content server in two blocking requests through BackupApi. A handshake
 * sends the Base64 type and gets back a content id in its Content-Info header. A single multipart
 * upload then names that id and the file's whole byte range. Any failure in either step, whether
 * thrown or reported by a reply, gives null.
 */
package com.motorola.ptt.contentdata

import android.app.Application
import android.util.Base64
import com.motorola.ptt.backup.api.BackupApi
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.util.UrlUtils
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File

/** Uploads content to the content server, as the signed-in account: a handshake gives the content id, then the file goes up in one part. */
class ContentRepository(private val app: Application) : BaseRepository(app) {

    /** The content id the server gave [file], or null when the upload failed. */
    fun upload(file: File, type: ContentTypes): String? = try {
        // Retrofit rejects a base URL without a trailing slash, so one is appended when it is
        // missing; a fresh Retrofit instance is built on every call.
        val api = Retrofit.Builder()
                .baseUrl(UrlUtils.getContentUrl(app).let { if (it.endsWith("/")) it else "$it/" })
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(BackupApi::class.java)
        // NO_WRAP keeps line breaks out of the value; voice_note encodes to dm9pY2Vfbm90ZQ==.
        val ctype = Base64.encodeToString(type.value.toByteArray(), Base64.NO_WRAP)
        val handshake = api.doHandshake(JSONObject().put("ctype", ctype).toString()).execute()
        // When the Content-Info header or its contentId key is missing, the id is null or empty
        // and no upload is made; malformed header JSON throws into the catch.
        val contentId = if (!handshake.isSuccessful) null
                else handshake.headers()["Content-Info"]?.let { info -> JSONObject(info).optString("contentId") }
        contentId?.takeIf { it.isNotEmpty() }?.let { id ->
            val part = MultipartBody.Part.createFormData("body", file.name, file.asRequestBody("audio/amr".toMediaTypeOrNull()))
            val size = file.length()
            // The whole file goes as one range: a 1000-byte file is sent as bytes 0-999/1000.
            val upload = api.upload(JSONObject().put("ctype", ctype).put("contentId", id).toString(),
                    "bytes 0-${size - 1}/$size", part).execute()
            if (upload.isSuccessful) id else null
        }
    } catch (e: Exception) {
        OLog.e(TAG, "upload failed", e)
        null
    }

    companion object {
        private const val TAG = "ContentRepository"
    }
}
