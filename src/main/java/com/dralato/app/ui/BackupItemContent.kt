/*
 * Shows one row of a lazy backup list, picked by index, as a BackupCard and turns its gestures
 * into shared state. A tap stores the backup in selectedBackup. A long press stores it in
 * bottomSheetBackup and then raises showBottomSheet, which the sheet actions read.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dralato.app.util.BackupFileManager

internal class BackupItemContent(
    private val items: List<BackupFileManager.StoredBackup>,
    private val selectedBackup: MutableState<BackupFileManager.StoredBackup?>,
    private val bottomSheetBackup: MutableState<BackupFileManager.StoredBackup?>,
    private val showBottomSheet: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val backup = items[index]

        BackupCard(
            backup = backup,
            onClick = {
                selectedBackup.value = backup
            },
            onLongClick = {
                bottomSheetBackup.value = backup
                showBottomSheet.value = true
            }
        )
    }
}
