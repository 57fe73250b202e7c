/*
 * Callable that deletes the backup held in backupToDeleteState, reloads the list from the manager
 * and closes the single-delete dialog.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.util.BackupFileManager

internal class DeleteBackupAction(
    private val backupToDeleteState: MutableState<BackupFileManager.StoredBackup?>,
    private val backupManager: BackupFileManager,
    private val backupsState: MutableState<List<BackupFileManager.StoredBackup>>,
    private val showDeleteSingleDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val backup = backupToDeleteState.value
        // With no backup pending, nothing is deleted, but the dialog still closes and the state is
        // cleared.
        if (backup != null) {
            backupManager.deleteBackup(backup)
            // Reloads the whole list so it shows what the manager now reports.
            backupsState.value = backupManager.getAllBackups()
        }
        showDeleteSingleDialogState.value = false
        backupToDeleteState.value = null
    }
}
