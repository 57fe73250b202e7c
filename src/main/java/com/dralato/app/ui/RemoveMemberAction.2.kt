package com.dralato.app.ui

import androidx.compose.material3.SnackbarHostState
import com.dralato.app.database.GroupEntity
import com.dralato.app.database.GroupMembershipEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Click handler that runs the member removal in the supplied scope, so the caller returns at once
 * and the work is not on the click path.
 */
class RemoveMemberAction(
    private val scope: CoroutineScope,
    private val viewModel: DralatoViewModel,
    private val group: GroupEntity,
    private val member: GroupMembershipEntity,
    private val snackbarHostState: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        scope.launch { removeGroupMember(viewModel, group, member, snackbarHostState) }
    }
}
