/*
 * Top bar action slot for the intruder photo screen. It shows a delete-all button only while the
 * shared photo list has entries, and clicking that button opens the delete-all confirmation rather
 * than deleting directly.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dralato.app.util.IntruderPhotoManager

internal class IntruderPhotosTopBarActions(
    private val showDeleteAllDialog: MutableState<Boolean>,
    private val photos: MutableState<List<IntruderPhotoManager.IntruderPhoto>>
) {

    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @Composable
    operator fun invoke(
        row: RowScope,
    ) {
        // Reading photos.value here ties this slot to the list state, so the button goes away on
        // recomposition once the list is empty.
        if (photos.value.isNotEmpty()) {
            // Keyed on the dialog state, so recomposition reuses one handler instance.
            val action =
                remember(showDeleteAllDialog) { DeleteAllAction(showDeleteAllDialog) }
            IconButton(onClick = action) {
                Icon(Icons.Default.Delete, contentDescription = "Delete all")
            }
        }
    }
}
