/*
 * Returns the given latest group message, or null when there is no message or its sender is on the
 * ignored-members list.
 */
package com.dralato.app.ui

import com.dralato.app.database.GroupMessageEntity
import com.dralato.app.database.IgnoredGroupMemberEntity

internal suspend fun pickLastGroupChatMessage(
    message: GroupMessageEntity?, ignoredMembers: List<IgnoredGroupMemberEntity>,
): GroupMessageEntity? {
    if (message == null) {
        return null
    }

    // Keys are compared for exact equality, so an empty ignore list never hides a message.
    val ignored = ignoredMembers.any { it.ignoredMemberPublicKey == message.senderPublicKey }
    if (ignored) {
        return null
    }

    return message
}
