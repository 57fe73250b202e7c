package com.dralato.app.protocol

/** A signed, encrypted message as it travels the mesh (wire form: messaging.DralatoMessageDto). */
data class DralatoMessage(
    val protocolVersion: String,
    val messageId: String,
    val senderPublicKey: String,
    val recipientPublicKey: String,
    val content: String,
    val iv: String,
    val timestamp: Long,
    val sequenceNumber: Int,
    val ttlHops: Int,
    val regionHint: String? = null,
    val signature: String,
)
