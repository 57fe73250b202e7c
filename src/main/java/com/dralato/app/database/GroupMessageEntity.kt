package com.dralato.app.database

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * Message entity for group chats.
 */
@Entity(
    tableName = "group_messages",
    primaryKeys = ["messageId", "groupPublicKey"],
    foreignKeys = [
        ForeignKey(
            entity = GroupEntity::class,
            parentColumns = ["groupPublicKey"],
            childColumns = ["groupPublicKey"],
            onDelete = ForeignKey.CASCADE // Delete messages when group is deleted
        )
    ],
    indices = [Index(value = ["groupPublicKey", "timestamp"])]
)
/**
 * A message is identified by messageId together with groupPublicKey, so the same messageId may
 * appear once in each group. Deleting the parent group deletes its messages, and the
 * (groupPublicKey, timestamp) index serves per-group queries ordered by time.
 */
data class GroupMessageEntity(
    val messageId: String,
    val groupPublicKey: String,
    val senderPublicKey: String,
    val encryptedContent: String,
    val plaintextContent: String? = null,
    val timestamp: Long,
    val isRead: Boolean = false,
    val deliveryType: DeliveryType = DeliveryType.UNKNOWN,
    val messageType: String? = null,
    val receivedAt: Long? = null,
    val ttlHops: Int? = null
)
