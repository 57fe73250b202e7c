package com.dralato.app.relay

import android.net.wifi.aware.PeerHandle
import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.database.DralatoRepository
import com.dralato.app.network.PeerReputationManager
import com.dralato.app.network.RelayValidationResult
import com.dralato.app.network.RelayValidator
import com.dralato.app.protocol.DralatoProtocol
import com.dralato.app.util.DebugLogger
import javax.crypto.AEADBadTagException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

class RelayService(
    private val repository: DralatoRepository,
    private val cryptoManager: CryptographyManager,
    private val validator: RelayValidator,
    private val peerReputationManager: PeerReputationManager,
    private val scope: CoroutineScope,
    // Message hashes already delivered to us, with the time of delivery
    private val deliveredToUsHashes: MutableMap<String, Long>,
) {

    /**
     * Handle incoming message from any peer.
     */
    suspend fun handleIncomingMessage(
        handle: PeerHandle,
        bytes: ByteArray,
        messageHash: String?,
    ) {
        try {
            // The bytes are decoded as UTF-8, the default charset of String(ByteArray) on Android.
            val messageJson = String(bytes)
            DebugLogger.d("RelayService", "Parsing message: ${bytes.size} bytes, JSON length: ${messageJson.length}")

            val message = Json.decodeFromString<DralatoMessageDto>(messageJson).toDralatoMessage()

            DebugLogger.d("RelayService", "Parsed message: id=${message.messageId.take(20)}, sender=...${message.senderPublicKey.takeLast(20)}, recipient=...${message.recipientPublicKey.takeLast(20)}")

            // REPUTATION CHECK: Reject messages from peers with poor reputation
            val senderPublicKey = message.senderPublicKey
            val contact = repository.getContact(senderPublicKey)
            val isContact = contact != null

            // Reputation is checked before anything else, for both local and relay traffic, and
            // whether the sender is a saved contact is passed through to that decision.
            if (!peerReputationManager.shouldAcceptMessage(senderPublicKey, isContact)) {
                DebugLogger.w("RelayService", "REPUTATION: Rejecting message from peer with bad reputation: ...${message.senderPublicKey.takeLast(20)}")
                return
            }

            val ourKey = cryptoManager.getPublicKeyString()

            val isForUs = message.recipientPublicKey == ourKey

            // Check whether the recipient key belongs to one of our groups
            val groupChat = repository.getGroupChat(message.recipientPublicKey)

            val isForOurGroup = groupChat != null
            val shouldProcessLocally = isForUs || isForOurGroup

            if (isForOurGroup) {
                DebugLogger.d("RelayService", "Message is GROUP message: group=...${DralatoProtocol.getShortHash(message.recipientPublicKey)}, sender=...${DralatoProtocol.getShortHash(message.senderPublicKey)}")
                DebugLogger.d("Relay", "Group msg: ...${DralatoProtocol.getShortHash(message.recipientPublicKey)} | Sender: ...${DralatoProtocol.getShortHash(message.senderPublicKey)}")
            } else {
                DebugLogger.d("RelayService", "Message recipient: ...${DralatoProtocol.getShortHash(message.recipientPublicKey)}, our key: ...${DralatoProtocol.getShortHash(ourKey)}, match: $isForUs")
                DebugLogger.d("Relay", "Msg recipient: ...${DralatoProtocol.getShortHash(message.recipientPublicKey)} | Ours: ...${DralatoProtocol.getShortHash(ourKey)} | Match: $isForUs")
            }

            // SELF-ECHO FILTER (late-stage, from parsed message)
            if (message.senderPublicKey == ourKey) {
                DebugLogger.d("RelayService", "Self-echo filter (late): Ignoring message from self (sender parsed from message)")
                DebugLogger.d("Relay", "Self-echo detected - ignoring our own message")
                return
            }

            // THROTTLE CHECK (incoming): Rate-limit messages from any single sender.
            // This is only applied to messages destined for us or our groups —
            // relay-only messages are not throttled here.
            if (shouldProcessLocally && !acceptUnderIncomingThrottle(message.senderPublicKey)) {
                DebugLogger.d("RelayService", "THROTTLE: Ignoring message from ...${DralatoProtocol.getShortHash(message.senderPublicKey)} — incoming rate limit exceeded")
                return
            }

            if (shouldProcessLocally) {
                // The null check on groupChat is repeated so the compiler smart-casts it for
                // deliverGroupMessage.
                if (isForOurGroup && groupChat != null) {
                    // =======================================================
                    // MESSAGE FOR OUR GROUP -> DELIVER TO GROUP + RELAY
                    // =======================================================

                    DebugLogger.d("RelayService", "Message IS for our group - delivering to group handler")
                    DebugLogger.d("Relay", "Group message for us - action: DELIVER_GROUP + RELAY")

                    // A group message is delivered locally and also offered for relay, because
                    // other members may not be connected to the sender; unlike a direct message,
                    // it does not return here.
                    deliverGroupMessage(message, groupChat, handle)

                    // ALSO add to relay queue for other group members who might not be connected
                    DebugLogger.d("RelayService", "Group message: Also adding to relay queue for redundancy")
                    DebugLogger.d("Relay", "Group msg: Adding to relay queue for other members")
                    // A group message accepted here is validated and passed to acceptForRelay
                    // again in the relay section below, so acceptForRelay can run twice for one
                    // group message.
                    when (val result = validator.validateForRelay(message)) {
                        is RelayValidationResult.Accepted -> {
                            acceptForRelay(message, handle, messageHash)
                        }
                        is RelayValidationResult.Rejected -> {
                            DebugLogger.d("RelayService", "Group message rejected for relay: ${result.reason}")
                        }
                    }
                    // Group messages continue into the relay handling below
                } else {
                    // =======================================================
                    // FOR US -> DELIVERY
                    // =======================================================

                    DebugLogger.d("RelayService", "Message IS for us - delivering to recipient handler")
                    DebugLogger.d("Relay", "Message for us - action: DELIVER")

                    // Remember when this message hash was delivered to us
                    if (messageHash != null) {
                        deliveredToUsHashes[messageHash] = System.currentTimeMillis()
                    }

                    deliverToRecipient(message, handle)
                    return
                }
            }

            // =======================================================
            // RELAY STORE
            // =======================================================

            DebugLogger.d("RelayService", "Message NOT for us - validating for relay")
            DebugLogger.d("Relay", "Message NOT for us - action: RELAY")

            // SECURITY: Drop relay messages whose TTL exceeds the maximum of 500 hops
            if (message.ttlHops > 500) {
                DebugLogger.w("RelayService", "SECURITY: Relay message TTL (${message.ttlHops}) exceeds max (500) from ...${DralatoProtocol.getShortHash(message.senderPublicKey)} - dropping")
                DebugLogger.w("Relay", "Rejected relay message with invalid TTL: ${message.ttlHops}")
                // SECURITY: Report excessive TTL to reputation manager
                scope.launch {
                    reportExcessiveTtl(message, isContact)
                }
                return
            }

            when (validator.validateForRelay(message)) {
                is RelayValidationResult.Accepted -> {
                    acceptForRelay(message, handle, messageHash)
                }
                is RelayValidationResult.Rejected -> {
                    // Rejected relay messages are dropped without logging
                }
            }

        } catch (e: Exception) {
            // Every exception from parsing, lookup, delivery or validation ends here and is only
            // logged, so one bad message never reaches the caller. This also catches
            // CancellationException, which is a subclass of Exception, so cancelling the coroutine
            // inside this block does not propagate.
            when (e) {
                is SerializationException -> {
                    // JSON parsing errors - message format is invalid
                    DebugLogger.e("RelayService", "JSON parsing FAILED: ${e.message}")
                    DebugLogger.e("Relay", "Invalid JSON received: ${e.message}")
                    DebugLogger.e("RelayService", "Message size: ${bytes.size} bytes")
                    // This takes the first 100 bytes rather than 100 characters, so a multi-byte
                    // UTF-8 character cut at the boundary becomes a replacement character.
                    DebugLogger.e("RelayService", "First 100 chars: ${String(bytes.take(100).toByteArray())}")
                }
                is AEADBadTagException -> {
                    // Decryption failures - key mismatch or tampered message
                    DebugLogger.e("RelayService", "Decryption FAILED (AEAD tag mismatch): ${e.message}")
                    DebugLogger.e("Relay", "Failed to decrypt message - wrong key or corrupted data")
                }
                else -> {
                    DebugLogger.e("RelayService", "Error processing message: ${e.message}", e)
                    // Log the exception class name as well
                    DebugLogger.e("Relay", "Message processing error: ${e.javaClass.simpleName}")
                    DebugLogger.e("RelayService", "Message size: ${bytes.size} bytes")
                }
            }
        }
    }

    companion object
}
