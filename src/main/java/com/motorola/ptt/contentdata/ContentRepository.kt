package com.motorola.ptt.contentdata

import android.app.Application
import android.util.Base64
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.util.UrlUtils
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.File

/** Uploads content to the content server, as the signed-in account: a handshake gives the content id, then the file goes up in one part. */
class ContentRepository(private val app: Application) : BaseRepository(app) {

    /** The content id the server gave [file], or null when the upload failed. */
    fun upload(file: File, type: ContentTypes): String? = try {
        val baseUrl = UrlUtils.getContentUrl(app).let { if (it.endsWith("/")) it else "$it/" }
        val ctype = Base64.encodeToString(type.value.toByteArray(), Base64.NO_WRAP)
        val handshake = client.newCall(Request.Builder().url(baseUrl + "v2/handshake")
                .header("Content-Info", JSONObject().put("ctype", ctype).toString())
                .post(ByteArray(0).toRequestBody()).build()).execute()
        val contentId = handshake.use {
            if (!it.isSuccessful) null
            else it.header("Content-Info")?.let { info -> JSONObject(info).optString("contentId") }
        }
        contentId?.takeIf { it.isNotEmpty() }?.let { id ->
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("body", file.name, file.asRequestBody("audio/amr".toMediaTypeOrNull()))
                    .build()
            val size = file.length()
            client.newCall(Request.Builder().url(baseUrl + "v2/contentUpload")
                    .header("Content-Info", JSONObject().put("ctype", ctype).put("contentId", id).toString())
                    .header("Content-Range", "bytes 0-${size - 1}/$size")
                    .post(body).build()).execute().use { if (it.isSuccessful) id else null }
        }
    } catch (e: Exception) {
        OLog.e(TAG, "upload failed", e)
        null
    }

    companion object {
        private const val TAG = "ContentRepository"
    }
}
