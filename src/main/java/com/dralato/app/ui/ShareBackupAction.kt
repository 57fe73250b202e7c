/*
 * Callable that shares the bottom-sheet backup through shareBackup and then hides the sheet. When
 * no backup is held, it returns at once and leaves the sheet open.
 */
package com.dralato.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dralato.app.util.BackupFileManager

internal class ShareBackupAction(
    private val bottomSheetBackup: MutableState<BackupFileManager.StoredBackup?>,
    private val context: Context,
    private val showBottomSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val backup = bottomSheetBackup.value ?: return

        shareBackup(context, backup)
        showBottomSheet.value = false
    }
}
