package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.util.BackupFileManager

internal class OpenDeleteBackupDialogAction(
    private val bottomSheetBackup: MutableState<BackupFileManager.StoredBackup?>,
    private val backupToDelete: MutableState<BackupFileManager.StoredBackup?>,
    private val showDeleteSingleDialog: MutableState<Boolean>,
    private val showBottomSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Copies the backup, which may be null, so the confirm dialog still has its target after
        // the sheet closes.
        backupToDelete.value = bottomSheetBackup.value
        showDeleteSingleDialog.value = true
        showBottomSheet.value = false
    }
}
