/*
 * Exposes backup operations to the UI as LiveData: each call takes a result source from
 * BackupRepository and feeds it through updateWith into a MediatorLiveData that observers read.
 * Uploads first mark a backup as ongoing in shared preferences. Content uploads also publish
 * progress on progressLiveData.
 */
package com.motorola.ptt.backup.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import com.motorola.ptt.MainApp
import com.motorola.ptt.backup.model.BackupMetadata
import com.motorola.ptt.backup.repository.BackupRepository
import com.motorola.ptt.error.ErrorCodes
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.updateWith

class BackupViewModel(application: Application) : AndroidViewModel(application) {
    private var backupRepository = BackupRepository(application)

    var backupErrorDatabase = MediatorLiveData<ErrorCodes.Backup>()

    var backupErrorContent = MediatorLiveData<ErrorCodes.Backup>()

    var downloadErrorDatabase = MediatorLiveData<ErrorCodes.Backup>()

    var downloadErrorContent = MediatorLiveData<ErrorCodes.Backup>()

    var backupMetadataMediator = MediatorLiveData<BackupMetadata>()

    /**
     * Holds the percentage, the bytes uploaded and the total size, in that order.
     */
    var progressLiveData = MutableLiveData<Triple<Int, Long, Long>>()

    fun getAvailableBackup(hasContent: Boolean = true) {
        backupMetadataMediator.updateWith(backupRepository.getAvailableBackup(hasContent))
    }

    fun uploadDatabase() {
        with(PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance())) {
            // apply() writes the flag asynchronously, and the flag is set before the repository
            // call begins.
            edit().putBoolean("preference_backup_ongoing", true).apply()
        }
        backupErrorDatabase.updateWith(backupRepository.uploadDatabase())
    }

    fun downloadDatabase() {
    }

    fun downloadContent() {
    }

    fun uploadContent() {
        with(PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance())) {
            edit().putBoolean("preference_backup_ongoing", true).apply()
        }
        backupErrorContent.updateWith(backupRepository.uploadContent { progress, totalUploaded, size ->
            OLog.d(TAG, "Uploading $totalUploaded out of $size ($progress %)")
            // postValue works from any thread, so this holds whichever thread the repository
            // invokes the callback on.
            progressLiveData.postValue(Triple(progress, totalUploaded, size))
        })
    }

    fun stopUpload() {
        // Only sets the flag and returns at once; nothing here waits for the upload to end.
        backupRepository.stopUpload = true
    }

    companion object {
        private const val TAG = "BackupViewModel"
    }
}
