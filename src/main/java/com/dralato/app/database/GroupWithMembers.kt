package com.dralato.app.database

import androidx.room.Embedded
import androidx.room.Relation

/**
 * Group with its members.
 */
data class GroupWithMembers(
    @Embedded
    val group: GroupEntity,
    @Relation(
        parentColumn = "groupPublicKey",
        entityColumn = "groupPublicKey"
    )
    val members: List<GroupMembershipEntity>
)
