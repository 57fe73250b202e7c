/*
 * Room row recording when a member, identified by short hash, was re-added to a group.
 */
package com.dralato.app.database

import androidx.room.Entity

/**
 * The composite key allows one re-addition row per member per group.
 */
@Entity(tableName = "group_member_readditions", primaryKeys = ["groupPublicKey", "readdedMemberShortHash"])
data class GroupMemberReAdditionEntity(
    val groupPublicKey: String,
    val readdedMemberShortHash: String,
    val readditionTimestamp: Long
)
