/*
 * Maps a protocol message to and from a serializable form whose fields travel under short keys
 * such as "v", "seq" and "sig". Callers build the wire form with fromDralatoMessage before
 * encoding, and call toDralatoMessage after decoding; neither direction checks or changes any
 * value.
 */
package com.dralato.app.messaging

import com.dralato.app.protocol.DralatoMessage
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs every key except "reg", so input lacking any other key fails, while a missing
 * "reg" becomes null. Changing a SerialName breaks exchange with peers still using the old key.
 */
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
) {
    /** Converts this wire form back into the [DralatoMessage] it carries. */
    fun toDralatoMessage(): DralatoMessage = DralatoMessage(
        protocolVersion = protocolVersion,
        messageId = messageId,
        senderPublicKey = senderPublicKey,
        recipientPublicKey = recipientPublicKey,
        content = content,
        iv = iv,
        timestamp = timestamp,
        sequenceNumber = sequenceNumber,
        ttlHops = ttlHops,
        regionHint = regionHint,
        signature = signature
    )

    /**
     * A field added to the class must be copied both here and in toDralatoMessage, or it is
     * silently dropped in that direction.
     */
    companion object {
        /** The wire form of [message], field by field. */
        fun fromDralatoMessage(message: DralatoMessage): DralatoMessageDto = DralatoMessageDto(
            protocolVersion = message.protocolVersion,
            messageId = message.messageId,
            senderPublicKey = message.senderPublicKey,
            recipientPublicKey = message.recipientPublicKey,
            content = message.content,
            iv = message.iv,
            timestamp = message.timestamp,
            sequenceNumber = message.sequenceNumber,
            ttlHops = message.ttlHops,
            regionHint = message.regionHint,
            signature = message.signature
        )
    }
}
