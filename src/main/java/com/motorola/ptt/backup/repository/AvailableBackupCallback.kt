/*
 * Receives the result of the Retrofit backup-info request and moves the handling off the callback
 * thread with Anko's doAsync. A failure goes to AvailableBackupFailureTask with the LiveData only,
 * and a response goes to AvailableBackupResponseTask with the LiveData, the repository and the
 * hasContent flag.
 */
package com.motorola.ptt.backup.repository

import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.backup.model.BackupMetadata
import com.motorola.ptt.backup.remote.BackupInfoResponse
import com.motorola.ptt.frameworks.logger.OLog
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class AvailableBackupCallback(
    private val data: MutableLiveData<BackupMetadata>,
    private val repository: BackupRepository,
    private val hasContent: Boolean
) : Callback<BackupInfoResponse> {

    override fun onFailure(call: Call<BackupInfoResponse>, t: Throwable) {
        // The throwable is only logged, and the failure task gets only the LiveData to fill.
        OLog.d("BackupRepository", t.toString())
        doAsync(null, AvailableBackupFailureTask(data))
    }

    override fun onResponse(
        call: Call<BackupInfoResponse>,
        response: Response<BackupInfoResponse>
    ) {
        OLog.d("BackupRepository", "Response: $response")
        doAsync(null, AvailableBackupResponseTask(response, data, repository, hasContent))
    }
}
