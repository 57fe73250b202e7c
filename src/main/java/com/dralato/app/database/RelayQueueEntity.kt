package com.dralato.app.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Each index covers one column likely filtered or sorted on. Removing one makes such lookups scan
 * the whole table.
 */
@Entity(
    tableName = "relay_queue",
    indices = [
        Index("recipientPublicKey"),
        Index("expiresAt"),
        Index("receivedAt")
    ]
)
/**
 * messageId is the primary key, so inserting a message with an existing id conflicts with the
 * stored row.
 */
data class RelayQueueEntity(
    @PrimaryKey
    val messageId: String,
    val senderPublicKey: String,
    val recipientPublicKey: String,
    val encryptedPayload: String,
    val timestamp: Long,
    val ttlHops: Int,
    val expiresAt: Long,
    val sizeBytes: Int,
    val receivedAt: Long,          // when WE received it
    val lastAttemptAt: Long? = null,
    val attemptCount: Int = 0,
    // Handles of the peers this message was already sent to
    val sentToPeerHandles: String = "",
    // Original chunk hash
    val originalChunkHash: String? = null,
    // Whether destination acknowledged receipt
    val deliveryConfirmed: Boolean = false
)
