/*
 * Callable that reads the file of the bottom-sheet backup through the manager, hides the sheet and
 * passes the file content to onRestoreBackup.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.util.BackupFileManager

internal class RestoreBackupAction(
    private val bottomSheetBackup: MutableState<BackupFileManager.StoredBackup?>,
    private val backupManager: BackupFileManager,
    private val onRestoreBackup: (String) -> Unit,
    private val showBottomSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // When no backup is held, it does nothing and the sheet stays open.
        val backup = bottomSheetBackup.value ?: return
        // The file is read before the sheet is hidden, so a read that throws leaves the sheet
        // shown.
        val content = backupManager.readBackupFile(backup)

        showBottomSheet.value = false

        onRestoreBackup(content)
    }
}
