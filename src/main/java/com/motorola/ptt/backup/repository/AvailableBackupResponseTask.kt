/*
 * Turns a finished Retrofit backup-info response into LiveData. On success the repository builds
 * metadata from the body and the hasContent flag. On error the body is decoded through the
 * repository's toErrorBody extension, logged by code and replaced by empty metadata.
 */
package com.motorola.ptt.backup.repository

import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.backup.model.BackupMetadata
import com.motorola.ptt.backup.remote.BackupInfoResponse
import com.motorola.ptt.error.ErrorCodes
import com.motorola.ptt.frameworks.logger.OLog
import org.jetbrains.anko.AnkoAsyncContext
import retrofit2.Response

/**
 * Runs off the main thread. Success posts metadata built from the body, and a null body gives
 * empty metadata.
 */
internal class AvailableBackupResponseTask(
    private val response: Response<BackupInfoResponse>,
    private val data: MutableLiveData<BackupMetadata>,
    private val repository: BackupRepository,
    private val hasContent: Boolean
) : (AnkoAsyncContext<AvailableBackupCallback>) -> Unit {

    override fun invoke(async: AnkoAsyncContext<AvailableBackupCallback>) {
        // isSuccessful is true only for 2xx codes; any other code takes the error branch.
        if (response.isSuccessful) {
            data.postValue(repository
                    .getBackupMetadata(backupInfo = response.body(), hasContent = hasContent))
        } else {
            // errorBody can be null, and then the code is null too, so none of the cases below
            // matches and only the generic log line is written.
            val errorBody = response.errorBody()?.let { body ->
                with(repository) { body.toErrorBody() }
            }

            OLog.e("BackupRepository", "Error: $errorBody")

            // Codes are only logged; every error outcome posts the same empty BackupMetadata.
            when (errorBody?.code) {
                // Codes other than these three are logged only by the generic line above.
                ErrorCodes.Backup.UNAUTHORIZED.code ->
                    OLog.e("BackupRepository", "Unauthorized user is trying to get backup info!")
                ErrorCodes.Backup.BAD_REQUEST.code ->
                    OLog.e("BackupRepository", "Bad request while requesting backup info!")
                ErrorCodes.Backup.INTERNAL_SERVER_ERROR.code ->
                    OLog.e("BackupRepository", "Internal server error!")
            }

            // Observers can't tell a server error from having no backup.
            data.postValue(BackupMetadata())
        }
    }
}
