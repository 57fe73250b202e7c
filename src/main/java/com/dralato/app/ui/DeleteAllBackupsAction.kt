/*
 * Callable that deletes every stored backup through the manager, then empties the shown list and
 * closes the confirm dialog.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.util.BackupFileManager

internal class DeleteAllBackupsAction(
    private val manager: BackupFileManager,
    private val backups: MutableState<List<BackupFileManager.StoredBackup>>,
    private val showDeleteAllDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        manager.deleteAllBackups()
        // Sets the list to empty directly instead of reloading it from the manager.
        backups.value = emptyList()
        showDeleteAllDialog.value = false
    }
}
