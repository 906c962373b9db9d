/*
 * Declares the Retrofit endpoints of the backup service: backup information, handshake and content
 * upload. Every call sends a Content-Info header.
 */
package com.motorola.ptt.backup.api

import com.motorola.ptt.backup.remote.BackupInfoResponse
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface BackupApi {
    @GET("v2/backupInformation")
    fun getBackupInfo(
        @Header("Content-Info") contentInfo: String
    ) : Call<BackupInfoResponse>

    @POST("v2/handshake")
    fun doHandshake(
        @Header("Content-Info") contentInfo: String
    ) : Call<Any>

    /**
     * The upload sends a Content-Range header alongside the multipart zip part.
     */
    @Multipart
    @POST("v2/contentUpload")
    fun upload(
        @Header("Content-Info") contentInfo: String,
        @Header("Content-Range") contentRange: String,
        @Part zipFile: MultipartBody.Part
    ): Call<Void>
}
