/*
 * Deletes the group through the view model by its public key, then closes the confirmation dialog
 * and navigates back.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.database.GroupEntity

class DeleteGroupAction(
    private val viewModel: DralatoViewModel,
    private val group: GroupEntity,
    private val onBack: () -> Unit,
    private val showDeleteConfirmDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteGroup(group.groupPublicKey)
        showDeleteConfirmDialog.value = false
        // Navigation runs last, so the dialog flag is already false when the screen is left.
        onBack()
    }
}
