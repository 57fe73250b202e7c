/*
 * Closes the single-backup delete dialog by hiding it and clearing the backup chosen for deletion,
 * and can be passed wherever a () -> Unit callback is expected.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.util.BackupFileManager

internal class CloseDeleteDialogAction(
    private val showDeleteSingleDialogState: MutableState<Boolean>,
    private val backupToDeleteState: MutableState<BackupFileManager.StoredBackup?>
) : () -> Unit {
    override fun invoke() {
        showDeleteSingleDialogState.value = false
        backupToDeleteState.value = null
    }
}
