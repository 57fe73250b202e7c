/*
 * Click action that launches removeMemberAndNotify in the given scope, so the click returns at
 * once while the suspending removal and notice run there. The memberToRemove state is passed along
 * with the group, member and snackbar host.
 */
package com.dralato.app.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch

internal class RemoveMemberAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val viewModel: DralatoViewModel,
    private val group: com.dralato.app.database.GroupEntity,
    private val member: com.dralato.app.database.GroupMembershipEntity,
    private val snackbarHostState: SnackbarHostState,
    private val memberToRemove: MutableState<com.dralato.app.database.GroupMembershipEntity?>
) : () -> Unit {
    override fun invoke() {
        scope.launch { removeMemberAndNotify(viewModel, group, member, snackbarHostState, memberToRemove) }
    }
}
