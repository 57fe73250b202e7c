/*
 * Click handler for one photo's delete button: records that photo as pending deletion, then raises
 * the flag that shows the single-delete dialog.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.util.IntruderPhotoManager

internal class DeletePhotoAction(
    private val photo: IntruderPhotoManager.IntruderPhoto,
    private val photoToDelete: MutableState<IntruderPhotoManager.IntruderPhoto?>,
    private val showDeleteSingleDialog: MutableState<Boolean>
) : Function0<Unit> {

    override fun invoke() {
        // The target is stored before the flag is raised, so anything reacting to the flag already
        // finds the photo set.
        photoToDelete.value = photo
        showDeleteSingleDialog.value = true
    }
}
