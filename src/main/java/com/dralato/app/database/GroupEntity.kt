/*
 * Room table row for a group chat, keyed by the group's public key and holding its name, private
 * key, creator details and chain state.
 */
package com.dralato.app.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only the key, name, private key, creation time and creator key are required; other fields
 * default to false, zero or null.
 */
@Entity(tableName = "group_chats")
data class GroupEntity(
    @PrimaryKey
    val groupPublicKey: String,
    val groupName: String,
    val groupPrivateKey: String,
    val createdAt: Long,
    val isCreator: Boolean = false,
    val creatorPublicKey: String,
    val muted: Boolean = false,
    val expectedMemberCount: Int = 0,
    val lastCreatorMessageAt: Long = 0L,
    val chainSeed: String? = null,
    val chainEpoch: Int = 0,
    val creatorHeartbeatEnabled: Boolean = false
)
