/*
 * Defines the Room table of messages, one row per message and contact, with indexes that speed up
 * lookups by status, emergency flag, time and direction.
 */
package com.dralato.app.database

import androidx.room.Entity
import androidx.room.Index

/**
 * A messageId may repeat across contacts but only once per contact, and the unique index makes any
 * insert that repeats a contact's sequenceNumber break the constraint.
 */
@Entity(
    tableName = "messages",
    primaryKeys = ["messageId", "contactPublicKey"],  // Composite key
    indices = [
        Index(value = ["messageId"]),
        Index(value = ["contactPublicKey", "sequenceNumber"], unique = true),  // Prevent duplicate sequences
        Index(value = ["status"]),
        Index(value = ["isEmergency"]),
        Index(value = ["status", "isEmergency"]),
        Index(value = ["timestamp", "status"]),
        Index(value = ["status", "direction"])
    ]
)
/**
 * Only messageId, contactPublicKey, direction, content, timestamp, sequenceNumber and status have
 * to be given, because every other field has a default.
 */
data class MessageEntity(
    val messageId: String,
    val contactPublicKey: String,  // Who this message is with
    val direction: MessageDirection,
    val content: String,
    val plaintextContent: String? = null,
    val timestamp: Long,
    val sequenceNumber: Int,  // For ordering
    val status: MessageStatus,
    val batchSequenceNumber: Int? = null,
    val isRead: Boolean = false,
    val deliveryType: DeliveryType = DeliveryType.UNKNOWN,
    val isEmergency: Boolean = false,
    val receivedAt: Long? = null,
    val ttlHops: Int? = null,
    val messageType: String? = null
)
