package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.database.GroupMembershipEntity

/**
 * Marks a member for removal, which the screen then asks the user to confirm.
 */
internal class MarkMemberForRemovalAction(
    private val member: GroupMembershipEntity,
    private val viewModel: DralatoViewModel,
    private val memberToRemove: MutableState<GroupMembershipEntity?>,
) : () -> Unit {
    override operator fun invoke() {
        // The user's own key is never marked, so a user cannot remove themselves this way.
        if (member.memberPublicKey != viewModel.getMyPublicKey()) {
            memberToRemove.value = member
        }
    }
}
