/*
 * A click callback that flips the group's muted flag through the view model.
 */
package com.dralato.app.ui

import com.dralato.app.database.GroupEntity

class GroupCardMuteAction(
    private val viewModel: DralatoViewModel,
    private val group: GroupEntity,
) : () -> Unit {
    override fun invoke() {
        viewModel.updateGroupMuted(group.groupPublicKey, !group.muted)
    }
}
