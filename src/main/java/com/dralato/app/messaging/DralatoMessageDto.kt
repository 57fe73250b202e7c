package com.dralato.app.messaging

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DralatoMessageDto(
    @SerialName("v") val protocolVersion: String,
    @SerialName("id") val messageId: String,
    @SerialName("from") val senderPublicKey: String,
    @SerialName("to") val recipientPublicKey: String,
    @SerialName("msg") val content: String,
    @SerialName("iv") val iv: String,
    @SerialName("ts") val timestamp: Long,
    @SerialName("seq") val sequenceNumber: Int,
    @SerialName("ttl") val ttlHops: Int,
    @SerialName("reg") val regionHint: String? = null,
    @SerialName("sig") val signature: String,
)
