package com.dralato.app.ui

import com.dralato.app.messaging.DralatoMessageDto
import com.dralato.app.util.DebugLogger
import kotlinx.serialization.json.Json
import java.util.UUID

/**
 * Attempts to send a group invite directly to a specific peer over Wi-Fi Aware.
 * Returns true if the invite was successfully delivered, false if the recipient is not
 * an active peer, delivery failed or an exception occurred (caller should fall back to outbox).
 */
internal fun DralatoViewModel.trySendGroupInviteDirect(
    contactName: String,
    contactPublicKey: String,
    inviteJson: String
): Boolean {
    return try {
        DebugLogger.d("GroupInvite", "DIRECT SEND: Attempting to $contactName")

        // Get connected peer public keys from Wi-Fi Aware manager
        val activePeersPublicKeys = wifiAwareManager.getAllActivePeerPublicKeys()
        // Only peers currently active on Wi-Fi Aware are tried; anyone else returns false so the
        // caller can use the outbox.
        if (contactPublicKey !in activePeersPublicKeys) {
            DebugLogger.d("GroupInvite", "DIRECT SEND: Recipient not in active peers \u2014 falling back to outbox")
            return false
        }

        // Build a Dralato message containing the invite
        val protocolVersion = "dralato-v1"
        val senderPublicKey = cryptoManager.getPublicKeyString()
        val messageId = UUID.randomUUID().toString()
        val timestamp = System.currentTimeMillis()

        // Encrypt the invite payload
        val encryptedPayload = cryptoManager.encryptMessage(inviteJson, contactPublicKey)

        // Build canonical signature data
        val signatureData = listOf(
            protocolVersion,
            messageId,
            senderPublicKey,
            contactPublicKey, // recipientPublicKey
            encryptedPayload.ciphertext,
            encryptedPayload.iv,
            timestamp.toString(),
            "500" // maxHops
        ).joinToString("|")

        // The signed string joins version, id, both keys, ciphertext, iv, timestamp and "500" with
        // "|", in that order; the receiver must rebuild it identically, so field order and the
        // ttlHops value must match the DTO below.
        val signature = cryptoManager.signMessage(signatureData)

        // Create the wire message DTO
        val messageDto = DralatoMessageDto(
            protocolVersion = protocolVersion,
            messageId = messageId,
            senderPublicKey = senderPublicKey,
            recipientPublicKey = contactPublicKey,
            content = encryptedPayload.ciphertext,
            iv = encryptedPayload.iv,
            timestamp = timestamp,
            sequenceNumber = 0,
            ttlHops = 500,
            signature = signature
        )

        // Serialize to JSON
        val json = Json.encodeToString(DralatoMessageDto.serializer(), messageDto)
        // The byte count sent is the UTF-8 encoding of the JSON, which can exceed its character
        // count.
        val messageBytes = json.toByteArray(Charsets.UTF_8)
        DebugLogger.d("GroupInvite", "DIRECT SEND: Encrypted invite ${messageBytes.size}B, sending to $contactName")

        // Send via direct Wi-Fi Aware channel (uses chunking internally)
        val success = wifiAwareManager.sendMessageToSinglePeer(contactPublicKey, messageBytes)
        if (success) {
            DebugLogger.i("GroupInvite", "DIRECT SEND: SUCCESS \u2014 invite delivered to $contactName")
        } else {
            DebugLogger.w("GroupInvite", "DIRECT SEND: FAILED \u2014 chunking/send failed, falling back to outbox")
        }
        // A false result covers both an absent recipient and a failed send; neither is retried
        // here.
        success
    } catch (e: Exception) {
        // Any exception, including from encryption or signing, is logged and turned into false
        // rather than thrown.
        DebugLogger.e("GroupInvite", "DIRECT SEND: Exception \u2014 falling back to outbox", e)
        false
    }
}
