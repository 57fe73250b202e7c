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
        parentColumn = "publicKey",
        entityColumn = "groupPublicKey"
    )
    val members: List<GroupMembershipEntity>
)
