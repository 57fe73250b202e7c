package com.dralato.app.relay

import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.database.DralatoRepository
import com.dralato.app.network.WiFiAwareManager
import com.dralato.app.protocol.DralatoProtocol
import com.dralato.app.protocol.DralatoProtocol.getShortHash
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.StatKey
import com.dralato.app.util.StatsManager
import com.dralato.app.util.UserPreferences
import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json

/**
 * Relay Service - Store, Forward, and Relay.
 *
 * Features:
 * - Intelligent delay system prevents flooding when multiple messages pending
 * - Removes messages once delivery is confirmed, they expire or the relay threshold is reached
 * - Stores messages with 7-day TTL
 * - Acts as relay for other devices
 * - Dynamic relay threshold based on message age
 */
class RelayService(
    private val context: Context,
    private val repository: DralatoRepository,
    private val cryptoManager: CryptographyManager,
    private val wifiAwareManager: WiFiAwareManager
) {
    companion object

    private var statsManager: StatsManager? = null
    private val confirmedChunkDeliveries = ConcurrentHashMap<String, MutableSet<String>>()
    private var lastMaintenancePeerSet: Set<String> = emptySet()

    /**
     * A null target means a maintenance pass over all active peers. A non-null target limits
     * forwarding decisions to that one peer.
     */
    private suspend fun processRelayQueueInternal(targetPeerPublicKey: String?) {
        val queue = repository.getActiveRelayMessages()
        
        // PEER CONNECTION TRIGGER LOG: Log peer + message count for debugging trace
        if (targetPeerPublicKey != null) {
            val peerHandle = getShortHash(targetPeerPublicKey)
            DebugLogger.d("Relay", "=== TARGETED RELAY: ${queue.size} messages → peer ...$peerHandle ===")
            DebugLogger.d("RelayService", "Processing relay queue: ${queue.size} messages (targeted: ...$peerHandle)")
        } else {
            // MAINTENANCE logging: detailed only when peer set changed (new peer appeared)
            val currentPeers = wifiAwareManager.getAllActivePeerPublicKeys()
            val previousPeers = lastMaintenancePeerSet
            // The stored peer set is replaced before logging, so the next maintenance run compares
            // against this run's peers.
            lastMaintenancePeerSet = currentPeers
            // Only newly appeared peers count here. Peers that have left do not trigger detailed
            // logging.
            val newPeers = currentPeers - previousPeers
            if (newPeers.isNotEmpty()) {
                DebugLogger.d("Relay", "=== MAINTENANCE: ${queue.size} messages, ${newPeers.size} new peer(s) ===")
                val newNames = newPeers.map { "..." + getShortHash(it) }
                DebugLogger.d("RelayService", "Maintenance run: ${queue.size} messages, ${newPeers.size} new peer(s): $newNames")
            } else if (queue.isNotEmpty()) {
                // Same peer set → brief summary only
                DebugLogger.d("Relay", "=== MAINTENANCE: ${queue.size} messages, no new peers — cleanup only ===")
                DebugLogger.d("RelayService", "Maintenance run: ${queue.size} messages, ${currentPeers.size} peers (no change since last run — cleanup only)")
            } else {
                DebugLogger.d("Relay", "=== RELAY QUEUE PROCESSING: ${queue.size} messages ===")
                DebugLogger.d("RelayService", "Processing relay queue: ${queue.size} messages (full scan)")
            }
        }
        
        // Group by sender for detailed logging
        val senderGroups = queue.groupBy { it.senderPublicKey }
        DebugLogger.d("RelayService", "  Senders: ${senderGroups.size} unique")
        senderGroups.forEach { (sender, messages) ->
            val senderShort = getShortHash(sender)
            DebugLogger.d("RelayService", "    ...$senderShort: ${messages.size} messages")
        }
        
        // Group messages by sender to calculate delay periods dynamically
        val messagesBySender = queue.groupBy { it.senderPublicKey }
        
        queue.forEach { entity ->
                val messageIdShort = entity.messageId.take(20)
                val messageIdPrefix = entity.messageId.take(12)
                val senderShort = getShortHash(entity.senderPublicKey)
                DebugLogger.d("RelayService", "--- Processing message $messageIdShort... from ...$senderShort ---")
                
                // A. CHECK 7-DAY TIMEOUT
                val expirationTime = entity.expiresAt
                // Expiry uses the stored expiresAt, and the age of the message is not consulted.
                // An expired message is deleted before any other check, so it is never forwarded.
                if (System.currentTimeMillis() > expirationTime) {
                    val expiredHours = (System.currentTimeMillis() - expirationTime) / 1000 / 60 / 60
                    DebugLogger.w("RelayService", "Message $messageIdShort expired (7 days), removing")
                    DebugLogger.d("Relay", "→ EXPIRED: $messageIdPrefix... (${expiredHours}h ago)")
                    repository.deleteRelayMessage(entity.messageId)
                    updateStats { it.copy(messagesExpired = it.messagesExpired + 1) }
                    return@forEach
                }
                
                // B. CHECK TTL HOPS
                if (entity.ttlHops <= 0) {
                    DebugLogger.w("RelayService", "Message $messageIdShort TTL hops exhausted, removing")
                    DebugLogger.w("Relay", "→ TTL EXHAUSTED: $messageIdPrefix... (0 hops left)")
                    repository.deleteRelayMessage(entity.messageId)
                    updateStats { it.copy(messagesExpired = it.messagesExpired + 1) }
                    return@forEach
                }
                
                // C. CALCULATE DYNAMIC DELAY based on number of messages from this sender
                val messageCount = messagesBySender[entity.senderPublicKey]?.size ?: 1
                // The delay grows with how many queued messages one sender has. For example, a
                // sender with 5 queued messages gets 10000 ms, so each of those messages waits
                // until it is at least 10 s old. A sender with 25 messages gets 60000 ms.
                val delayMs = when {
                    messageCount in 0..3 -> 0L        // 0 seconds (< 4 messages)
                    messageCount == 4 -> 5000L    // 5 seconds (exactly 4)
                    messageCount == 5 -> 10000L   // 10 seconds (exactly 5)
                    messageCount == 6 -> 15000L   // 15 seconds (exactly 6)
                    messageCount in 7..10 -> 20000L  // 20 seconds (7-10)
                    messageCount in 11..19 -> 30000L // 30 seconds (11-19)
                    else -> 60000L                   // 60 seconds (20+)
                }
                
                // Check if enough time has passed since message was received
                val timeSinceReceived = System.currentTimeMillis() - entity.receivedAt
                // Age is measured from receivedAt, not from the last forward attempt. Once a
                // message is older than its tier's delay, it is never held back again.
                if (timeSinceReceived < delayMs) {
                    val delayRemaining = (delayMs - timeSinceReceived) / 1000
                    DebugLogger.d("RelayService", "Message $messageIdShort from sender with $messageCount messages delayed (${timeSinceReceived}ms < ${delayMs}ms)")
                    DebugLogger.d("Relay", "→ DELAYED: $messageIdPrefix... (${delayRemaining}s left, sender has $messageCount msgs)")
                    return@forEach  // Skip this message, will check again later
                }
                
                // D. Parse relay metadata
                val sentToPeerHandles = DralatoProtocol.parseSentToPeerHandles(entity.sentToPeerHandles)

                // E. MANDATORY MESH DELIVERY CHECK: Check if message has been confirmed delivered to END RECIPIENT
                // Check both the deliveryConfirmed flag AND chunk confirmation tracking
                val chunkConfirmed = entity.originalChunkHash?.let { hash ->
                    confirmedChunkDeliveries[hash]?.contains(entity.recipientPublicKey) == true
                } ?: false
                // Confirmation is checked before the threshold and the Postman rules, so a
                // confirmed message is removed even when Postman Mode would otherwise keep it.
                if (entity.deliveryConfirmed || chunkConfirmed) {
                    DebugLogger.d("RelayService", "Message $messageIdShort delivery CONFIRMED by recipient ...${getShortHash(entity.recipientPublicKey)} via CHUNK-ACK, removing from relay queue")
                    DebugLogger.i("Relay", "→ CONFIRMED DELIVERY: $messageIdPrefix... (recipient: ...${getShortHash(entity.recipientPublicKey)})")
                    // This drops the whole chunk entry, including confirmations recorded for any
                    // other recipient under the same chunk hash.
                    entity.originalChunkHash?.let { confirmedChunkDeliveries.remove(it) }
                    repository.deleteRelayMessage(entity.messageId)
                    return@forEach
                }
                
                // F. CHECK IF MESSAGE WAS SENT DIRECTLY TO RECIPIENT (OS-level success)
                val recipientShort = getShortHash(entity.recipientPublicKey)
                // Having the recipient's own key in the sent list counts as delivery. Such a
                // message is removed without waiting for a chunk acknowledgement.
                if (sentToPeerHandles.contains(entity.recipientPublicKey)) {
                    DebugLogger.d("RelayService", "Message $messageIdShort previously sent to intended recipient ...$recipientShort (OS-level send SUCCESS), removing from relay queue")
                    DebugLogger.i("Relay", "→ DELIVERED TO RECIPIENT: $messageIdPrefix... (recipient: ...$recipientShort, sent via prior broadcast)")
                    repository.deleteRelayMessage(entity.messageId)
                    return@forEach
                }
                
                // G. TARGETED RUN: Skip if the target peer already has this message or is its sender
                if (targetPeerPublicKey != null &&
                    (sentToPeerHandles.contains(targetPeerPublicKey) || targetPeerPublicKey == entity.senderPublicKey)) {
                    return@forEach
                }
                
                // H. CALCULATE DYNAMIC RELAY THRESHOLD
                // Look up group chat by chatId (= recipientPublicKey for group messages)
                // NOT by senderPublicKey ∈ members — senderPublicKey is an individual member, not the group identifier
                val recipient = repository.getGroupChat(entity.recipientPublicKey)
                val groupSize = if (recipient != null) {
                    val ourPublicKey = cryptoManager.getPublicKeyString()
                    val members = repository.getGroupChatMembers(entity.recipientPublicKey)
                    // Exclude self from member count for threshold calculation
                    val memberCount = members.count { it.memberPublicKey != ourPublicKey }
                    // Use max of stored expectedMemberCount and current member list count
                    Math.max(memberCount, recipient.expectedMemberCount)
                } else {
                    // The sender's key is not used here, because a group is identified by the
                    // recipient key.
                    0 // Not a group (single chat or group not found)
                }
                
                val isGroupChat = recipient != null
                
                // Check if this message is for a current contact (check if recipient is in contacts)
                val existingContact = repository.getContact(entity.recipientPublicKey)
                val isCurrentContact = existingContact != null
                
                // Calculate dynamic threshold based on message age, group type, contact status and relay hub mode
                val settings = UserPreferences(context)
                val isRelayHubMode = settings.isRelayHubModeEnabled()
                val relayThreshold = DralatoProtocol.calculateDynamicRelayThreshold(
                    messageTimestamp = entity.timestamp,
                    isGroupChat = isGroupChat,
                    groupSize = groupSize,
                    isCurrentContact = isCurrentContact,
                    isRelayHubMode = isRelayHubMode
                )
                
                // Check if Postman Mode should extend relay for this message
                val shouldPostmanExtend = settings.isPostmanModeEnabled() && isCurrentContact
                
                // I. Stop if min threshold reached
                // Note: deliveryConfirmed is already checked at E (before threshold calc), so at this point it should be false
                // BUT: Postman Mode keeps messages longer if recipient is current contact
                val minThresholdReached = sentToPeerHandles.size >= relayThreshold
                
                // With Postman Mode active for a contact, a message past the threshold stays
                // queued until one of the other removal rules applies.
                if (minThresholdReached && !shouldPostmanExtend) {
                    DebugLogger.d("RelayService", "Message $messageIdShort sent to ${sentToPeerHandles.size} peers (min: $relayThreshold), removing")
                    DebugLogger.i("Relay", "→ COMPLETE: $messageIdPrefix... (sent to ${sentToPeerHandles.size}/$relayThreshold peers)")
                    repository.deleteRelayMessage(entity.messageId)
                    return@forEach  // Message fully distributed
                }
                
                if (shouldPostmanExtend && minThresholdReached) {
                    DebugLogger.d("RelayService", "Postman Mode: Keeping message for my contact ...${getShortHash(entity.recipientPublicKey)} (sent to ${sentToPeerHandles.size} peers, waiting for direct encounter)")
                    DebugLogger.i("Relay", "→ POSTMAN: $messageIdPrefix... for my contact ...${getShortHash(entity.recipientPublicKey)} (${sentToPeerHandles.size} relays)")
                }

                // EXCHANGED-MESSAGES SKIP: Only skip if every active peer is the sender or already received the message
                val sentToPeers = sentToPeerHandles + entity.senderPublicKey
                val allActivePeers = wifiAwareManager.getAllActivePeerPublicKeys()
                // all() is true on an empty set, so with no active peers every remaining message
                // is skipped here without a forward attempt.
                if (allActivePeers.all { it in sentToPeers }) {
                    DebugLogger.d("Relay", "→ SKIPPED: $messageIdPrefix... (all ${allActivePeers.size} active peers already have it, ${sentToPeerHandles.size}/$relayThreshold sent)")
                } else {
                DebugLogger.d("RelayService", "Forwarding status: ${sentToPeerHandles.size}/$relayThreshold peers, TTL: ${entity.ttlHops} hops")
                DebugLogger.d("Relay", "Status: ${sentToPeerHandles.size}/$relayThreshold peers, ${entity.ttlHops} hops left")
                
            try {
                // H. Decode message
                val messageJson = entity.encryptedPayload
                // A payload that fails to decode ends up in the catch block. The message stays
                // queued and is tried again on every run until a removal rule applies.
                val message = Json.decodeFromString<DralatoMessageDto>(messageJson).toDralatoMessage()
                
                // I. Forward through mesh network (peer-to-peer)
                // Exclude: peers already having this message AND the original sender
                // This ensures we skip sending to peers who already received it
                if (canForwardMessageAsRelayHub()) {
                    // The sender and every peer already in the sent list are passed as exclusions.
                    // Only peers that actually received the message come back in forwardedPeers.
                    val forwardedPeers = attemptForward(
                        message = message,
                        excludePeerHandles = sentToPeerHandles + message.senderPublicKey,  // Includes original sender + peers with message
                        originalTransferId = entity.originalChunkHash
                    )
                    if (forwardedPeers.isNotEmpty()) {
                        // The hub usage is recorded only when at least one peer was reached, so a
                        // forward attempt with no recipients does not use up the rate limit.
                        recordRelayHubForward()  // Track hub usage for rate limiting
                        
                        // Track Postman Mode statistics
                        if (shouldPostmanExtend) {
                            statsManager?.increment(StatKey.POSTMAN_MODE_MESSAGES_SENT)
                        }
                        
                        // J. Update sent_to_peers list in database
                        val updatedSentToPeers = sentToPeerHandles + forwardedPeers
                        // The sent list is stored as a single comma-separated string.
                        val newSentToPeers = updatedSentToPeers.joinToString(",")
                        repository.updateRelaySentToPeers(entity.messageId, newSentToPeers)

                        DebugLogger.d("RelayService", "Message $messageIdShort now sent to ${updatedSentToPeers.size}/$relayThreshold unique peers")
                        DebugLogger.i("Relay", "→ FORWARDED: $messageIdPrefix... to ${forwardedPeers.size} new peer(s) (total: ${updatedSentToPeers.size}/$relayThreshold)")

                        // The removal checks run again on the enlarged list, so a message that
                        // reaches its recipient or the threshold is removed in the same pass.
                        // Recipient delivery is checked first and overrides Postman Mode.
                        if (updatedSentToPeers.contains(entity.recipientPublicKey)) {
                            DebugLogger.d("RelayService", "Message $messageIdShort forwarded to intended recipient ...${getShortHash(entity.recipientPublicKey)}, removing from relay queue")
                            DebugLogger.i("Relay", "→ DELIVERED TO RECIPIENT: $messageIdPrefix... (recipient: ...${getShortHash(entity.recipientPublicKey)}, just sent)")
                            repository.deleteRelayMessage(entity.messageId)
                        } else if (updatedSentToPeers.size >= relayThreshold && !shouldPostmanExtend) {
                            DebugLogger.d("RelayService", "Message $messageIdShort reached peer threshold ($relayThreshold), removing")
                            repository.deleteRelayMessage(entity.messageId)
                        } else if (shouldPostmanExtend && updatedSentToPeers.size >= relayThreshold) {
                            DebugLogger.d("RelayService", "Postman Mode: Keeping message for my contact ...${getShortHash(entity.recipientPublicKey)} after forwarding (${updatedSentToPeers.size} peers)")
                            DebugLogger.i("Relay", "→ POSTMAN: $messageIdPrefix... kept for my contact (${updatedSentToPeers.size} relays)")
                        }
                    } else {
                        DebugLogger.d("RelayService", "No new peers available for $messageIdShort, keeping in queue")
                        DebugLogger.d("Relay", "→ NO PEERS: $messageIdPrefix... (${sentToPeerHandles.size}/$relayThreshold, waiting for peers)")
                        repository.updateRelaySentToPeers(entity.messageId, entity.sentToPeerHandles)
                    }
                } else {
                    // The message is left in the queue unchanged and is retried on a later run.
                    DebugLogger.w("RelayService", "Relay hub rate limit exceeded, skipping message ${entity.messageId.take(20)}")
                }
                
            } catch (e: Exception) {
                DebugLogger.e("RelayService", "Failed to process relay message: ${e.message}")
            }
                }
        }
    }
}
