package com.dralato.app.relay

import android.content.Context
import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.database.DralatoRepository
import com.dralato.app.database.MessageEntity
import com.dralato.app.game.GameManager
import com.dralato.app.messaging.BatchMessagePayload
import com.dralato.app.network.WiFiAwareManager
import com.dralato.app.notifications.MessageNotificationManager
import com.dralato.app.protocol.DralatoMessage
import com.dralato.app.protocol.DralatoProtocol
import com.dralato.app.protocol.GroupInviteMessage
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.StatsManager
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * DralaTo Relay Service
 * 
 * Implements the core mesh networking logic:
 * - Receives messages from peers
 * - Relays messages to appropriate destinations
 * - Manages store-and-forward queue
 * - Cleans up expired messages
 * 
 * Message signatures are verified before processing.
 */
class RelayService(
    private val context: Context,
    private val repository: DralatoRepository,
    private val cryptoManager: CryptographyManager,
    private val wifiAwareManager: WiFiAwareManager,
    private val scope: CoroutineScope
) {
    
    // Notification manager
    private val notificationManager = MessageNotificationManager(context)
    
    // Game manager
    private var gameManager: GameManager? = null
    
    // Stats manager
    private var statsManager: StatsManager? = null
    
    // Group invite callback (set by ViewModel)
    var onGroupInviteReceived: ((GroupInviteMessage, String) -> Unit)? = null
    
    // Seen message tracking with size limit to prevent unbounded growth
    private val seenMessages = mutableSetOf<String>()
    private val MAX_SEEN_CACHE = 1000 // Upper bound on tracked message IDs
    
    /**
     * Deliver a message addressed to us.
     * Message is for us - decrypt, verify, and persist.
     */
    private suspend fun deliverToRecipient(
        message: DralatoMessage,
        handle: android.net.wifi.aware.PeerHandle
    ) {
        try {
            // Check if message was already processed
            if (message.messageId in seenMessages) {
                DebugLogger.d("RelayService", "Duplicate message - ignoring (but still sending ACK)")
                wifiAwareManager.sendAck(message.messageId, handle)
                return
            }
            
            // SECURITY: Validate TTL is within bounds
            // A TTL above 500 (protocol max) means something is wrong - reject
            if (message.ttlHops > 500) {
                DebugLogger.w("RelayService", "SECURITY: Direct message with invalid TTL (${message.ttlHops} > 500) from ...${DralatoProtocol.getShortHash(message.senderPublicKey)}")
                DebugLogger.w("Relay", "Rejected direct message with invalid TTL: ${message.ttlHops}")
                
                // Check whether the sender is a known contact
                val senderContact = repository.getContact(message.senderPublicKey)
                val senderKnown = senderContact != null
                scope.launch {
                    DebugLogger.w("RelayService", "Invalid TTL message ${message.messageId} from ${if (senderKnown) "known contact" else "unknown sender"}")
                }
                wifiAwareManager.sendAck(message.messageId, handle)
                return // Reject this message
            }
            
            // If the contact doesn't exist in the DB at all, we still ACK the message
            // to stop the sender from retrying, but we do NOT deliver or persist it.
            val senderContact = repository.getContact(message.senderPublicKey)
            
            if (senderContact == null) {
                // Still send ACK to stop the retry loop, but don't persist the message
                DebugLogger.w("RelayService", "Message recipient IS us (...${DralatoProtocol.getShortHash(message.recipientPublicKey)}) BUT no matching contact found for sender ...${DralatoProtocol.getShortHash(message.senderPublicKey)} (deleted contact?)")
                
                DebugLogger.w("Relay", "Message for us but contact not found (sender: ...${DralatoProtocol.getShortHash(message.senderPublicKey)})")
                DebugLogger.w("RelayService", "Sending ACK anyway to prevent sender retry loop, but NOT delivering message")
                DebugLogger.w("Relay", "Sending ACK despite no contact - prevents infinite retry")
                
                wifiAwareManager.sendAck(message.messageId, handle)
                return
            }
            
            // Determine delivery type:
            //   - TTL decremented (hopsTraversed > 0) -> relayed through intermediaries -> MESH
            //   - TTL full -> compare the peer's key with the sender's key
            val peer = wifiAwareManager.getPeerByHandle(handle)
            val peerStablePublicKey = peer?.devicePublicKey
            val hopsTraversed = 500 - message.ttlHops
            
            // STATS: Record max relay chain hops for this message
            if (hopsTraversed > 0) {
                statsManager?.setMax(com.dralato.app.util.StatKey.LONGEST_RELAY_CHAIN_HOPS, hopsTraversed)
            }
            statsManager?.checkSixDegrees(hopsTraversed)
            
            val deliveryType = when {
                // Relayed through mesh: TTL was decremented -> at least 1 relay hop -> MESH
                hopsTraversed > 0 -> {
                    DebugLogger.d("RelayService", "Received via MESH ($hopsTraversed hop(s), TTL=${message.ttlHops}/500)")
                    com.dralato.app.database.DeliveryType.MESH
                }
                // No TTL decrement and we have a stable public key to compare
                peerStablePublicKey != null -> {
                    if (peerStablePublicKey == message.senderPublicKey) {
                        DebugLogger.d("RelayService", "Received DIRECT from sender (peer key matches, TTL full)")
                        com.dralato.app.database.DeliveryType.DIRECT
                    } else {
                        // TTL full but peer key from an unexpected source
                        DebugLogger.d("RelayService", "Received via MESH (peer key mismatch, TTL full)")
                        com.dralato.app.database.DeliveryType.MESH
                    }
                }
                // No TTL decrement, no peer info - can't determine
                else -> {
                    DebugLogger.d("RelayService", "Received from peer with unknown key, TTL full - delivery type UNKNOWN")
                    com.dralato.app.database.DeliveryType.UNKNOWN
                }
            }

            
            // Decrypt message
            val encryptedMsg = com.dralato.app.cryptography.EncryptedMessage(
                ciphertext = message.content,
                iv = message.iv
            )
            
            val plaintext = cryptoManager.decryptMessage(
                encryptedMsg,
                message.senderPublicKey
            )
            
            // SECURITY: Verify signature using ORIGINAL TTL
            // The signature was based on TTL=500 (protocol max), but the message
            // may have decremented TTL (ttlHops) in transit. Use 500 for signature verification.
            val signatureData = listOf(
                message.protocolVersion,
                message.messageId,
                message.senderPublicKey,
                message.recipientPublicKey,
                message.content,
                message.iv,
                message.timestamp.toString(),
                "500"  // Use protocol max for signature verification
            ).joinToString("|")
            
            DebugLogger.d("RelayService", "Verifying signature for ${message.messageId}")
            val signatureValid = cryptoManager.verifySignature(
                signatureData,
                message.signature,
                message.senderPublicKey
            )
            
            if (!signatureValid) {
                DebugLogger.w("RelayService", "Invalid signature - rejecting")
                return
            }
            
            // Check if this is a group invite
            try {
                val json = Json { ignoreUnknownKeys = true }
                val groupInvite = json.decodeFromString(GroupInviteMessage.serializer(), plaintext)
                if (groupInvite.messageType == "GROUP-INVITE") {
                    DebugLogger.d("RelayService", "Received GROUP-INVITE from ${senderContact.name}")
                    seenMessages.add(message.messageId)
                    wifiAwareManager.sendAck(message.messageId, handle)
                    
                    // Forward to ViewModel for persistence
                    onGroupInviteReceived?.invoke(groupInvite, senderContact.name)
                    DebugLogger.d("RelayService", "GROUP-INVITE forwarded to ViewModel: group=${groupInvite.groupName}, members=${groupInvite.memberCount}")
                    return
                }
            } catch (e: Exception) {
                // Not a group invite - continue to normal message handling
            }
            
            // CCK: Check if this is a Creator-Chained Key seed update
            // CSU = Chain Seed Update
            try {
                val cckJson = Json { ignoreUnknownKeys = true }
                val cckPayload = cckJson.decodeFromString(JsonObject.serializer(), plaintext)
                val cckType = (cckPayload["messageType"] as? kotlinx.serialization.json.JsonPrimitive)?.content
                if (cckType == "CSU") {
                    val groupPublicKey = (cckPayload["groupPublicKey"] as? kotlinx.serialization.json.JsonPrimitive)?.content
                    val chainSeed = (cckPayload["chainSeed"] as? kotlinx.serialization.json.JsonPrimitive)?.content
                    val chainEpoch = (cckPayload["chainEpoch"] as? kotlinx.serialization.json.JsonPrimitive)?.content?.toIntOrNull()
                    
                    if (groupPublicKey != null && chainSeed != null) {
                        // SECURITY: Verify sender is the group creator
                        val group = repository.getGroupChat(groupPublicKey)
                        if (group != null && group.creatorPublicKey == message.senderPublicKey) {
                            repository.updateGroupChainKey(groupPublicKey, chainSeed, chainEpoch ?: 0)
                            DebugLogger.d("RelayService", "CCK: Updated chain seed for group ${groupPublicKey.take(12)}...")
                        } else {
                            DebugLogger.w("RelayService", "CCK: Chain seed update from non-creator \u2014 ignoring")
                        }
                    }
                    seenMessages.add(message.messageId)
                    wifiAwareManager.sendAck(message.messageId, handle)
                    return
                }
            } catch (e: Exception) {
                // Not a chain seed update - continue to batch parsing
            }
            
            // Parse as BatchMessagePayload
            // Mesh messages are BATCH format with JSON containing array of message texts
            try {
                val batchJson = Json { ignoreUnknownKeys = true }
                val batchMessage = batchJson.decodeFromString(BatchMessagePayload.serializer(), plaintext)
                
                DebugLogger.d("RelayService", "Received batch ${batchMessage.batchSeq} with ${batchMessage.messages.size} messages from ${senderContact.name}")
                
                // Persist each message individually
                var newMessageCount = 0
                var hasBurnMessage = false
                for (msg in batchMessage.messages) {
                    // GAME messages should be routed to GameManager, not stored as regular messages
                    if (msg.messageType == "GAME") {
                        if (gameManager != null) {
                            try {
                                if (gameManager?.handleGameMessage(msg.text, message.senderPublicKey) == true) {
                                    DebugLogger.d("RelayService", "  - Game message handled: ${msg.text.take(20)}")
                                }
                            } catch (e: Exception) {
                                DebugLogger.e("RelayService", "Error handling game message", e)
                            }
                        }
                        continue
                    }
                    
                    if (msg.messageType == "BM") {
                        hasBurnMessage = true
                    }
                    
                    // SECURITY: Sanitize incoming mesh message content
                    val sanitizedText = DralatoProtocol.sanitizeIncomingContent(msg.text)
                    
                    val finalMsgContent = if (com.dralato.app.util.UserPreferences(context).isBreakLinksEnabled()) {
                        DralatoProtocol.sanitizeLinks(sanitizedText)
                    } else {
                        sanitizedText
                    }
                    
                    val msgEntity = MessageEntity(
                        messageId = "${message.messageId}_${msg.seq}",
                        contactPublicKey = message.senderPublicKey,
                        direction = com.dralato.app.database.MessageDirection.RECEIVED,
                        content = finalMsgContent,
                        plaintext = finalMsgContent,
                        timestamp = msg.ts ?: message.timestamp,
                        sequenceNumber = msg.seq,
                        status = com.dralato.app.database.MessageStatus.SENT,
                        batchNumber = batchMessage.batchSeq,
                        isRead = false,
                        deliveryType = deliveryType,  // Track actual delivery method
                        isEmergency = msg.isEmergency,  // Pass emergency flag
                        receivedAt = System.currentTimeMillis(),
                        ttlHops = message.ttlHops,  // TTL hops remaining after relay chain
                        messageType = msg.messageType  // Detect burn/showcase messages
                    )
                    
                    // Try to save - a non-positive id means duplicate
                    val insertId = repository.saveMessage(msgEntity)
                    if (insertId > 0) {
                        newMessageCount++
                        // STATS: Track burn messages
                        if (msg.messageType == "BM") {
                            statsManager?.increment(com.dralato.app.util.StatKey.BURN_MESSAGES_RECEIVED)
                        }
                        DebugLogger.d("RelayService", "  - Message ${msg.seq}: saved${if (msg.isEmergency) " [SOS]" else ""}")
                        // GHOST SHOWCASE: Detect showcase drop from remote peer
                        if (msg.messageType == "SHOWCASE-SHARED") {
                            repository.updateContactShowcase(message.senderPublicKey, finalMsgContent)
                            DebugLogger.d("RelayService", "  - Showcase saved for ${senderContact.name}")
                        }
                    } else {
                        DebugLogger.d("RelayService", "  - Message ${msg.seq}: duplicate, ignored")
                    }
                }
                
                if (newMessageCount == 0) {
                    DebugLogger.d("RelayService", "Batch ${batchMessage.batchSeq}: all messages were duplicates, no notification")
                } else {
                    DebugLogger.d("RelayService", "Batch ${batchMessage.batchSeq}: $newMessageCount new messages delivered from ${senderContact.name}")
                    
                    // Update last seen
                    repository.updateLastSeen(message.senderPublicKey)
                    
                    // Show single notification for the batch
                    val unreadCount = repository.getTotalCombinedUnreadCount()
                    notificationManager.showMessageNotification(
                        senderContact,
                        newMessageCount,
                        unreadCount,
                        hasBurnMessage
                    )
                }
                
                // Send ACK back to sender to confirm delivery
                DebugLogger.d("RelayService", "Sending ACK for batch ${message.messageId.take(20)} to sender")
                wifiAwareManager.sendAck(message.messageId, handle)
                
            } catch (e: Exception) {
                // If batch parsing fails, treat as legacy single message
                // Uses message.timestamp (signed), not the local receive time.
                DebugLogger.e("RelayService", "Failed to parse as batch, treating as legacy message", e)
                
                // SECURITY: Sanitize incoming mesh message content
                val sanitizedLegacyText = DralatoProtocol.sanitizeIncomingContent(plaintext)
                
                val finalMsgContent = if (com.dralato.app.util.UserPreferences(context).isBreakLinksEnabled()) {
                    DralatoProtocol.sanitizeLinks(sanitizedLegacyText)
                } else {
                    sanitizedLegacyText
                }
                
                val legacyEntity = MessageEntity(
                    messageId = message.messageId,
                    contactPublicKey = message.senderPublicKey,
                    direction = com.dralato.app.database.MessageDirection.RECEIVED,
                    content = finalMsgContent,
                    plaintext = finalMsgContent,
                    timestamp = message.timestamp,  // Signed timestamp, not local receivedAt
                    sequenceNumber = message.sequenceNumber,
                    status = com.dralato.app.database.MessageStatus.SENT,
                    batchNumber = null,
                    isRead = false,
                    deliveryType = deliveryType,  // Track actual delivery method
                    receivedAt = System.currentTimeMillis()  // When WE received it (informational only)
                )
                
                // Handle duplicate insertions gracefully (legacy path)
                val insertedId = repository.saveMessage(legacyEntity)
                if (insertedId > 0) {
                    DebugLogger.d("RelayService", "Legacy message delivered from ${senderContact.name}")
                    // Update last seen
                    repository.updateLastSeen(message.senderPublicKey)
                    // Show notification for legacy message
                    val unreadCount = repository.getTotalCombinedUnreadCount()
                    notificationManager.showMessageNotification(
                        senderContact,
                        1,
                        unreadCount
                    )
                } else {
                    DebugLogger.d("RelayService", "Legacy message from ${senderContact.name}: duplicate, ignored")
                }
                
                // Send ACK back to sender to confirm delivery (legacy messages)
                DebugLogger.d("RelayService", "Sending ACK for legacy message ${message.messageId.take(20)} to sender")
                wifiAwareManager.sendAck(message.messageId, handle)
            }
            
            // Mark as seen
            seenMessages.add(message.messageId)
            
            // Keep seen cache from growing indefinitely: drop the oldest half
            if (seenMessages.size > MAX_SEEN_CACHE) {
                seenMessages.removeAll(seenMessages.take(MAX_SEEN_CACHE / 2).toSet())
            }
            
            // Update stats and notify UI
            updateStats { stats ->
                stats.copy(
                    messagesRelayed = stats.messagesRelayed + 1,
                    lastActivityTime = Instant.now()
                )
            }
            
            // STATS: Track message received
            statsManager?.increment(com.dralato.app.util.StatKey.MESSAGES_RECEIVED)
            statsManager?.set(com.dralato.app.util.StatKey.GHOST_RECEIVED_TODAY, 1L)
            statsManager?.onUnreadCountUpdated(repository.getTotalCombinedUnreadCount())
            
            // Notify the foreground service of message activity
            try {
                val serviceIntent = android.content.Intent(context, com.dralato.app.service.RelayForegroundService::class.java)
                serviceIntent.action = "com.dralato.app.service.MESSAGE_ACTIVITY"
                context.startService(serviceIntent)
            } catch (e: Exception) {
                DebugLogger.e("RelayService", "Failed to notify message activity", e)
            }
            
            // Cleanup
            repository.deleteRelayMessage(message.messageId)
            
        } catch (e: Exception) {
            // Silent error handling
        }
    }

    companion object
    
    /**
     * Get the appropriate queue limit based on current user mode.
     * Postman Mode users get 200 messages, otherwise 100.
     */
    private fun getMaxRelayQueueMessages(): Int {
        val userPrefs = com.dralato.app.util.UserPreferences(context)
        return if (userPrefs.isPostmanModeEnabled()) 200 else 100
    }
    
    /**
     * Get max relay storage based on user mode.
     */
    private fun getMaxRelayStorageBytes(): Long {
        val userPrefs = com.dralato.app.util.UserPreferences(context)
        return if (userPrefs.isRelayHubModeEnabled()) 30 * 1024 * 1024L else 10 * 1024 * 1024L
    }
}
