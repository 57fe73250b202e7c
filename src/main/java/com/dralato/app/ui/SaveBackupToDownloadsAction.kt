/*
 * Callable that saves the bottom-sheet backup on a coroutine in the given scope and hides the
 * sheet once saving ends.
 */
package com.dralato.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dralato.app.util.BackupFileManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveBackupToDownloadsAction(
    private val bottomSheetBackup: MutableState<BackupFileManager.StoredBackup?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val showBottomSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The backup is captured before the launch, so later changes to the sheet state do not
        // affect this save.
        val backup = bottomSheetBackup.value ?: return

        scope.launch {
            saveBackupToDownloads(context, backup)
            // This runs only after the suspending save returns, so the sheet stays open while
            // saving.
            showBottomSheet.value = false
        }
    }
}
