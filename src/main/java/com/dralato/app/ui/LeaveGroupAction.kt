/*
 * Callable that asks the view model to leave the group by its public key, closes the leave
 * confirmation dialog, then calls onBack.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class LeaveGroupAction(
    private val viewModel: DralatoViewModel,
    private val group: com.dralato.app.database.GroupEntity,
    private val onBack: () -> Unit,
    private val showLeaveConfirmDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        viewModel.leaveGroup(group.groupPublicKey)
        showLeaveConfirmDialog.value = false
        onBack()
    }
}
