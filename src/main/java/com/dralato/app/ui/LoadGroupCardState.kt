/*
 * Loads a group's unread count and last message from the view model into the card's shared states.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.database.GroupEntity
import com.dralato.app.database.GroupMessageEntity

suspend fun loadGroupCardState(
    viewModel: DralatoViewModel,
    group: GroupEntity,
    unreadCount: MutableState<Int>,
    lastMessage: MutableState<GroupMessageEntity?>
) {
    val count = viewModel.getGroupUnreadCount(group.groupPublicKey)
    // Writing the count before the message fetch lets the badge update first.
    unreadCount.value = count

    val message = viewModel.getLastGroupChatMessage(group.groupPublicKey)
    lastMessage.value = message
}
