package com.dralato.app.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Status and priority are plain strings checked by the DAO queries, not enums.
 */
@Entity(tableName = "outbox_messages")
data class OutboxEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val recipientPublicKey: String,
    val content: String,
    val sequenceNumber: Int,
    val priority: String,
    val createdAt: Long,
    val scheduledSendAt: Long,
    val status: String = "QUEUED",
    val pendingMessageId: String? = null,  // Track by messageId instead of PK
    val messageType: String? = null,
    val sentToPeerHandles: String = "",  // Peers this message was already sent to
    val expiresAt: Long = 0L,  // 0L = no expiry set, otherwise expiry timestamp (ms since epoch)
    // Adaptive batching fields
    val adaptiveBatchInterval: Long = 30L,
    val fastRetryCount: Int = 0  // Number of fast retries attempted on this message
)
