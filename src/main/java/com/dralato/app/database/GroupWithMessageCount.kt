package com.dralato.app.database

import androidx.room.Embedded

/**
 * Group with its unread count and last message timestamp.
 */
data class GroupWithMessageCount(
    @Embedded
    val group: GroupEntity,
    val unreadCount: Int = 0,
    val lastMessageTimestamp: Long = 0
)
