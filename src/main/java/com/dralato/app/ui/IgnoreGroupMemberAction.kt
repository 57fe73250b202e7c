/*
 * Ignores one group member through the view model by group and member public keys, clears the
 * pending member state, then shows a short snackbar naming that member. It suspends until the
 * snackbar goes away, so callers run it inside a coroutine.
 */
package com.dralato.app.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.dralato.app.database.GroupEntity
import com.dralato.app.database.GroupMembershipEntity
import kotlinx.coroutines.CoroutineScope

class IgnoreGroupMemberAction(
    private val viewModel: DralatoViewModel,
    private val group: GroupEntity,
    private val member: GroupMembershipEntity,
    private val snackbarHostState: SnackbarHostState,
    private val memberToIgnore: MutableState<GroupMembershipEntity?>
) : suspend (CoroutineScope) -> Unit {
    public override suspend fun invoke(scope: CoroutineScope) {
        this@IgnoreGroupMemberAction.viewModel.ignoreGroupMember(this@IgnoreGroupMemberAction.group.groupPublicKey, this@IgnoreGroupMemberAction.member.memberPublicKey)
        // Cleared before the snackbar call, because showSnackbar suspends and the pending member
        // would otherwise stay set while the message is visible.
        this@IgnoreGroupMemberAction.memberToIgnore.value = null
        this@IgnoreGroupMemberAction.snackbarHostState.showSnackbar("Ignored ${this@IgnoreGroupMemberAction.member.memberDisplayName}", duration = androidx.compose.material3.SnackbarDuration.Short)
    }
}
