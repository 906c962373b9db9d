/*
 * A function over an AnkoAsyncContext that ignores the context and only posts; postValue allows
 * this from any thread.
 */
package com.motorola.ptt.backup.repository

import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.backup.model.BackupMetadata
import org.jetbrains.anko.AnkoAsyncContext

/**
 * A transport failure posts an empty BackupMetadata, so observers see no backup rather than
 * nothing.
 */
internal class AvailableBackupFailureTask(private val data: MutableLiveData<BackupMetadata>) :
    (AnkoAsyncContext<AvailableBackupCallback>) -> Unit {

    override fun invoke(async: AnkoAsyncContext<AvailableBackupCallback>) {
        data.postValue(BackupMetadata())
    }
}
