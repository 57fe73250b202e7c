/*
 * Room row recording when a member, identified by short hash, was removed from a group.
 */
package com.dralato.app.database

import androidx.room.Entity

/**
 * The composite key allows one removal row per member per group.
 */
@Entity(tableName = "group_member_removals", primaryKeys = ["groupPublicKey", "removedMemberShortHash"])
data class GroupMemberRemovalEntity(
    val groupPublicKey: String,
    val removedMemberShortHash: String,
    val removalTimestamp: Long
)
