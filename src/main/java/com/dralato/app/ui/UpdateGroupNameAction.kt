/*
 * Suspending action that renames the group through the view model by its public key and then
 * closes the edit-name dialog. The dialog closes only after updateGroupName returns, so an
 * exception from it leaves the dialog open.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.database.GroupEntity
import kotlinx.coroutines.CoroutineScope

class UpdateGroupNameAction(
    private val viewModel: DralatoViewModel,
    private val group: GroupEntity,
    private val newName: String,
    private val showEditNameDialog: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    public override suspend fun invoke(scope: CoroutineScope) {
        this@UpdateGroupNameAction.viewModel.updateGroupName(this@UpdateGroupNameAction.group.groupPublicKey, this@UpdateGroupNameAction.newName)
        this@UpdateGroupNameAction.showEditNameDialog.value = false
    }
}
