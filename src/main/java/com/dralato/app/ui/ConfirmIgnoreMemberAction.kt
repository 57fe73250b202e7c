/*
 * Turns a confirmed ignore into a plain callback: each call launches a new coroutine in the given
 * scope and runs IgnoreGroupMemberAction there, because that action suspends while its snackbar is
 * shown.
 */
package com.dralato.app.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.dralato.app.database.GroupEntity
import com.dralato.app.database.GroupMembershipEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ConfirmIgnoreMemberAction(
    private val scope: CoroutineScope,
    private val viewModel: DralatoViewModel,
    private val group: GroupEntity,
    private val member: GroupMembershipEntity,
    private val snackbarHostState: SnackbarHostState,
    private val memberToIgnore: MutableState<GroupMembershipEntity?>
) : () -> Unit {
    override fun invoke() {
        // The launched coroutine's own scope is passed on as the action's argument.
        scope.launch { IgnoreGroupMemberAction(viewModel, group, member, snackbarHostState, memberToIgnore).invoke(this) }
    }
}
