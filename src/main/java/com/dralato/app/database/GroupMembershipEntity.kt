/*
 * Room row linking a member's public key to a group, with an optional display name and the time
 * added.
 */
package com.dralato.app.database

import androidx.room.Entity

/**
 * The composite key keeps one row for each group and member pair.
 */
@Entity(tableName = "group_memberships", primaryKeys = ["groupPublicKey", "memberPublicKey"])
data class GroupMembershipEntity(
    val groupPublicKey: String,
    val memberPublicKey: String,
    val memberDisplayName: String?,
    val addedAt: Long,
    val isContact: Boolean = false
)
