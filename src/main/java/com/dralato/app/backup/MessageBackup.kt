package com.dralato.app.backup

import kotlinx.serialization.Serializable

// ==================== Backup Data Models ====================

@Serializable
data class MessageBackup(
    val messageId: String,
    val contactPublicKey: String,
    val direction: String,
    val content: String,
    val plaintextContent: String?,
    val timestamp: Long,
    val sequenceNumber: Int,
    val status: String,
    val batchSequenceNumber: Int? = null,
    val isRead: Boolean,
    val deliveryType: String,
    val isEmergency: Boolean,
    val receivedAt: Long? = null,
    val ttlHops: Int? = null,
    val messageType: String? = null
)
