/*
 * Confirm handler for the delete-all dialog: deletes every stored photo through the manager,
 * empties the shared list so the grid clears, then closes the dialog.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.util.IntruderPhotoManager

internal class ClearAllAction(
    private val photoManager: IntruderPhotoManager,
    private val photos: MutableState<List<IntruderPhotoManager.IntruderPhoto>>,
    private val showDeleteAllDialog: MutableState<Boolean>
) : Function0<Unit> {

    override fun invoke() {
        photoManager.deleteAllPhotos()
        photos.value = emptyList()
        showDeleteAllDialog.value = false
    }
}
