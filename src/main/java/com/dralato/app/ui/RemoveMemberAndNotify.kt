/*
 * Removes a member as the group's creator, posts a system message about it to the group, clears
 * the pending removal state and then shows a short snackbar.
 */
package com.dralato.app.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.dralato.app.protocol.DralatoProtocol

internal suspend fun removeMemberAndNotify(
    viewModel: DralatoViewModel,
    group: com.dralato.app.database.GroupEntity,
    member: com.dralato.app.database.GroupMembershipEntity,
    snackbarHostState: SnackbarHostState,
    memberToRemove: MutableState<com.dralato.app.database.GroupMembershipEntity?>
) {
    viewModel.removeGroupMemberByCreator(group.groupPublicKey, member.memberPublicKey)
    // When the member has no display name, the formatted public key is used instead.
    val displayName = member.memberDisplayName ?: DralatoProtocol.formatGroupIdentifier(member.memberPublicKey)
    val removedMsg = DralatoProtocol.formatMemberRemovedMessage(displayName)
    viewModel.sendGroupSystemMessage(group.groupPublicKey, removedMsg, "GROUP-MEMBER-REMOVED")
    memberToRemove.value = null
    // showSnackbar suspends until the snackbar is dismissed, so it comes after the state has been
    // cleared.
    snackbarHostState.showSnackbar(
        message = "Removed $displayName",
        duration = SnackbarDuration.Short
    )
}
