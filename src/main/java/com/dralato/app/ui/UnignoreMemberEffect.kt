/*
 * Suspending effect that asks the view model to unignore a member, using the group and member
 * public keys, and then shows a short snackbar naming that member. The snackbar appears only after
 * the unignore call returns, and showSnackbar suspends until it is dismissed, so invoke finishes
 * only after both steps.
 */
package com.dralato.app.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import com.dralato.app.database.GroupEntity
import com.dralato.app.database.GroupMembershipEntity

internal class UnignoreMemberEffect(
    private val viewModel: DralatoViewModel,
    private val group: GroupEntity,
    private val member: GroupMembershipEntity,
    private val snackbarHostState: SnackbarHostState,
) {
    suspend operator fun invoke() {
        viewModel.unignoreGroupMember(group.groupPublicKey, member.memberPublicKey)
        snackbarHostState.showSnackbar(
            message = "Unignored ${member.memberDisplayName}",
            duration = SnackbarDuration.Short,
        )
    }
}
