package com.dralato.app.relay

import android.content.Context
import android.net.wifi.aware.PeerHandle
import android.os.Handler
import android.os.Looper
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.cryptography.EncryptedMessage
import com.dralato.app.database.DeliveryType
import com.dralato.app.database.DralatoRepository
import com.dralato.app.database.GroupEntity
import com.dralato.app.database.GroupMembershipEntity
import com.dralato.app.database.GroupMessageEntity
import com.dralato.app.database.MessageEntity
import com.dralato.app.database.RelayQueueEntity
import com.dralato.app.game.GameManager
import com.dralato.app.messaging.BatchMessagePayload
import com.dralato.app.messaging.DralatoMessageDto
import com.dralato.app.messaging.OutboxBatchingService
import com.dralato.app.network.PeerReputationManager
import com.dralato.app.network.RateLimiter
import com.dralato.app.network.RelayValidationResult
import com.dralato.app.network.RelayValidator
import com.dralato.app.network.WiFiAwareManager
import com.dralato.app.notifications.MessageNotificationManager
import com.dralato.app.protocol.DralatoMessage
import com.dralato.app.protocol.DralatoProtocol
import com.dralato.app.protocol.DralatoProtocol.getShortHash
import com.dralato.app.protocol.GroupInviteMessage
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.StatKey
import com.dralato.app.util.StatsManager
import com.dralato.app.util.UserPreferences
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.AEADBadTagException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.SerializationException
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
    internal val repository: DralatoRepository,
    internal val cryptoManager: CryptographyManager,
    private val rateLimiter: RateLimiter,
    private val validator: RelayValidator,
    internal val wifiAwareManager: WiFiAwareManager,
    internal val peerReputationManager: PeerReputationManager
) {

    private var chunkCleanupScheduled: Boolean = false

    // Optional OutboxBatchingService for message delivery
    internal var outboxService: OutboxBatchingService? = null

    // Optional StatsManager for longest-relay-chain tracking
    private var statsManager: StatsManager? = null

    /**
     * SupervisorJob keeps one failing relay coroutine from cancelling the others; after stop()
     * cancels this scope, launches from it no longer run, so the service is not restartable on
     * this instance.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Notification manager for message notifications
    private val notificationManager = MessageNotificationManager(context)

    // Incoming message rate limit - per sender, sliding window of message timestamps
    private val incomingThrottleMap = mutableMapOf<String, MutableList<Long>>()
    private val incomingThrottleLock = Any()

    // Peers that confirmed receipt of each chunk, keyed by chunk hash
    internal val confirmedChunkDeliveries = ConcurrentHashMap<String, MutableSet<String>>()

    // Deduplication - track seen message IDs to prevent reprocessing
    // Uses in-memory cache for speed; database check for persistence across restarts
    private val seenMessages = mutableSetOf<String>()
    private val MAX_SEEN_CACHE = 10000

    // Messages delivered to us or our groups, kept apart from the relay set above: a group
    // message is first delivered and then offered for relay under the same id.
    // Seen message tracking with size limit to prevent unbounded growth
    private val deliverySeenMessages = mutableSetOf<String>()
    private val MAX_DELIVERY_SEEN_CACHE = 1000 // Upper bound on tracked message IDs

    // Chunk reassembly buffers
    private val chunkBuffers = mutableMapOf<String, ChunkBuffer>()
    private val chunkBuffersLock = Any()  // Synchronization lock for thread-safe access

    // Chunk buffer timeout - discard incomplete chunks after 15 seconds
    internal val CHUNK_BUFFER_TIMEOUT_MS = 15_000L

    /**
     * Bound to the main looper, so posted chunk-buffer cleanup runs on the UI thread; stop()
     * clears every pending callback here.
     */
    private val chunkCleanupHandler = Handler(Looper.getMainLooper())

    private val receivedChunks: MutableMap<String, Long> =
        Collections.synchronizedMap(ReceivedChunksMap())  // messageHash:chunkIndex -> timestamp
    private val deliveredToUsHashes: MutableMap<String, Long> =
        Collections.synchronizedMap(DeliveredToUsHashesMap())  // Track messages delivered to us to re-ACK duplicates
    private val ackedDuplicateRelays: MutableMap<String, Long> =
        Collections.synchronizedMap(RelayServiceAckedDuplicateRelays())  // Track which relay nodes we've ACKed for already-delivered messages
    private val fullyReassembledHashes: MutableMap<String, Long> =
        Collections.synchronizedMap(FullyReassembledHashesMap())  // Track fully reassembled message hashes to reject ANY chunks (even chunk 0) for already-received messages

    /**
     * Stats live in a StateFlow so observers see each copy produced by updateStats; RelayStats()
     * is the all-zero starting value that resetRelayStats also restores.
     */
    private val _relayStats = MutableStateFlow(RelayStats())
    val relayStats: StateFlow<RelayStats> = _relayStats.asStateFlow()

    /** Mutex to prevent concurrent execution of processRelayQueue(). */
    private val relayQueueMutex = Mutex()

    /** Flag to track if a rerun is needed after the current queue processing completes. */
    private val pendingRelayRerun = AtomicBoolean(false)
    private var lastMaintenancePeerSet: Set<String> = emptySet()

    // Relay Hub mode rate limiting
    private val relayHubForwardTimestamps = mutableListOf<Long>()  // Timestamps of recent relay hub forwards
    private val relayHubRateLimitLock = Any()  // Synchronizes access to timestamps list

    // Checks whether the conversation with the given contact is currently open
    private var isConversationOpen: ((String) -> Boolean)? = null

    // Callback for received group invites (set by ViewModel)
    private var onGroupInviteReceived: ((GroupInviteMessage, String) -> Unit)? = null

    // Callback for removal from a group
    private var onGroupRemoval: ((String) -> Unit)? = null

    // GameManager for handling incoming game messages
    private var gameManager: GameManager? = null

    /** Chunks of a message being reassembled, with the sender and retry state. */
    data class ChunkBuffer(
            val totalChunks: Int,
            val chunks: MutableMap<Int, ByteArray> = mutableMapOf(),
            var firstSeen: Long = System.currentTimeMillis(),
            val bufferId: String = "${System.currentTimeMillis()}-${(0..999).random()}",
            var retryCount: Int = 0,
            var senderPeerHandle: PeerHandle? = null
    )

    /** Result of message reassembly, containing both the message bytes and chunk hash */
    data class ReassembledMessage(val messageBytes: ByteArray, val originalChunkHash: String?)

    suspend fun acceptForRelay(
        message: DralatoMessage,
        sourcePeer: PeerHandle,
        originalChunkHash: String? = null
    ) {
        // 1. Verify Signature first (critical security check)
        // The last field is the maximum TTL hop count
        val signableString = listOf(
            message.protocolVersion,
            message.messageId,
            message.senderPublicKey,
            message.recipientPublicKey,
            message.content,
            message.iv,
            message.timestamp.toString(),
            "500"
        ).joinToString("|")

        // The signed string must match the sender's field order and separator exactly, including
        // the fixed "500" suffix; any change here makes every valid signature fail and drops the
        // message with no ACK, so the sender will keep retrying.
        if (!cryptoManager.verifySignature(signableString, message.signature, message.senderPublicKey)) {
            DebugLogger.w("RelayService", "Invalid signature on relay message ${message.messageId.take(20)} - rejecting WITHOUT ACK")
            DebugLogger.w("Relay", "Invalid signature - rejected (no ACK)")
            return  // Do NOT send ACK for invalid signatures
        }

        // Record this message's relay-chain length if it has travelled at least one hop
        val relayChainHops = 500 - message.ttlHops
        // ttlHops counts down from 500, so a message arriving with ttlHops 497 has made 3 hops; a
        // value of 0 or below means it came straight from its author and is not recorded.
        if (relayChainHops > 0) {
            statsManager?.setMax(StatKey.LONGEST_RELAY_CHAIN_HOPS, relayChainHops.toLong())
        }

        // 2. Check if already relayed (deduplication)
        // Fast path: check in-memory cache first
        if (seenMessages.contains(message.messageId)) {
            DebugLogger.w("RelayService", "Duplicate message (in-memory cache): ${message.messageId.take(20)} - sending ACK anyway")

            // Duplicates are still ACKed
            wifiAwareManager.sendAck(message.messageId, sourcePeer)
            return
        }

        // Persistence check: verify message not in database (handles post-restart cases)
        if (repository.relayMessageExists(message.messageId)) {
            DebugLogger.w("RelayService", "Duplicate message (database): ${message.messageId.take(20)} - sending ACK anyway")
            // The database hit is cached so repeat duplicates of the same ID skip the repository
            // lookup.
            seenMessages.add(message.messageId)  // Cache for future lookups

            // Database duplicates are still ACKed
            wifiAwareManager.sendAck(message.messageId, sourcePeer)
            return
        }

        // Add to in-memory cache
        seenMessages.add(message.messageId)
        // Evict oldest if cache full
        if (seenMessages.size > MAX_SEEN_CACHE) {
            // Set iteration order decides which half is removed, so this keeps roughly the newest
            // 5000 IDs only if the set preserves insertion order; evicted IDs fall back to the
            // database check below.
            val toRemove = seenMessages.take(MAX_SEEN_CACHE / 2)
            seenMessages.removeAll(toRemove.toSet())
        }

        // 2.5. Check if sender is a known trusted contact (no rate limit)
        // Only apply rate limit to relay messages from unknown senders
        val trustedContact = repository.getContact(message.senderPublicKey)
        if (trustedContact != null) {
            // Trusted contact - allowed to relay without rate limit
            DebugLogger.d("RelayService", "Trusted contact relay (no rate limit): ${message.senderPublicKey.takeLast(20)}")
        } else {
            // Unknown sender - enforce rate limits
            repository.cleanupRelayRateLimitRecords()
            val relayFromThisSender = repository.getRelayRateLimitCountForSender(message.senderPublicKey)
            // Unknown senders get at most 25 relays per counting period and all unknown senders
            // share 1000; both checks run before recording, so a rejected message never uses up
            // quota.
            if (relayFromThisSender >= 25) {
                DebugLogger.d("RelayService", "Rate limited unknown sender: ${message.senderPublicKey.takeLast(20)} (${relayFromThisSender} msgs today)")
                seenMessages.remove(message.messageId)
                return  // No ACK
            }

            val totalRelaysToday = repository.getRelayRateLimitGlobalCount()
            if (totalRelaysToday >= 1000) {
                DebugLogger.d("RelayService", "Global relay rate limit reached (${totalRelaysToday} msgs today)")
                seenMessages.remove(message.messageId)
                return  // No ACK
            }

            // Record relay from unknown sender for rate limiting
            repository.recordRelayFromUnknownSender(message.senderPublicKey)
            // The count was read before this message was recorded, so +1 shows its position, e.g.
            // the 25th accepted relay logs 25/25.
            DebugLogger.d("RelayService", "Accepting relay from unknown sender: ${message.senderPublicKey.takeLast(20)} (${relayFromThisSender + 1}/25)")
        }

        // Get configurable queue quota for this sender
        val userPreferences = com.dralato.app.util.UserPreferences(context)
        val queueQuota = if (userPreferences.isRelayHubModeEnabled()) {
            30
        } else {
            20
        }
        val currentSenderQueueCount = repository.getRelayCountForSender(message.senderPublicKey)
        // This quota counts messages still waiting in the queue for this sender, unlike the rate
        // limit above, and applies to trusted contacts too.
        if (currentSenderQueueCount >= queueQuota) {
            DebugLogger.w("RelayService",
                "Relay queue quota exceeded for sender ${message.senderPublicKey.takeLast(20)}: " +
                "$currentSenderQueueCount/$queueQuota messages in queue")
            seenMessages.remove(message.messageId)
            return  // No ACK
        }

        // 3. Record message for rate limiting
        rateLimiter.recordSentMessage(message.senderPublicKey, message.recipientPublicKey, message.messageId)

        // 4. Enforce relay storage quota
        repository.enforceRelayStorageQuota(getMaxRelayStorageBytes(), getMaxRelayQueueMessages())

        // 5. Store in Relay Queue
        val messageSize = message.content.length + 500  // Content length plus estimated 500 bytes overhead
        // Expiry is measured from the sender's timestamp, not from arrival, so a message that has
        // been relayed for 6 days keeps about 1 day here; the 7-day product of 604,800,000 ms fits
        // in an Int.
        val expiresAt = message.timestamp + (7 * 24 * 60 * 60 * 1000)  // 7 days from message creation

        val relayEntity = RelayQueueEntity(
            messageId = message.messageId,
            senderPublicKey = message.senderPublicKey,
            recipientPublicKey = message.recipientPublicKey,
            encryptedPayload = DralatoMessageDto.fromDralatoMessage(message).let {
                kotlinx.serialization.json.Json.encodeToString(DralatoMessageDto.serializer(), it)
            },
            timestamp = message.timestamp,
            ttlHops = message.ttlHops - 1,
            expiresAt = expiresAt,
            sizeBytes = messageSize,
            receivedAt = System.currentTimeMillis(),
            originalChunkHash = originalChunkHash
        )

        repository.saveRelayMessage(relayEntity)
        // Negative if the sender's clock is behind or the message is already old; integer division
        // truncates toward zero.
        val expiresInHours = (expiresAt - System.currentTimeMillis()) / (1000 * 60 * 60)
        DebugLogger.d("RelayService", "Stored relay message: ${message.messageId.take(20)}, expires in ${expiresInHours}h")

        // 6. Send ACK back to the sender after storing the message
        DebugLogger.w("RelayService", "Sending relay ACK for ${message.messageId.take(20)} to sender")
        // The ACK is sent only after saveRelayMessage returns, so a sender that gets an ACK can
        // rely on the message being stored here.
        wifiAwareManager.sendAck(message.messageId, sourcePeer)

        // 7. Process the relay queue in the background
        scope.launch {
            // Queue processing runs on the service scope; the SupervisorJob keeps one failed run
            // from cancelling later launches.
            checkPeersAfterStore()
        }
    }

    /**
     * Check if an incoming message from the given sender is within the per-sender rate limit.
     * Records the message timestamp when it is allowed.
     *
     * @param senderPublicKey The sender's public key
     * @return true if message is allowed, false if rate limited
     */
    private fun acceptUnderIncomingThrottle(senderPublicKey: String): Boolean {
        // The limit is re-read on every call, so a changed preference applies to the next message.
        val limit = UserPreferences(context).contactThrottleLimit
        val now = System.currentTimeMillis()
        val windowMs = 60 * 1000L  // 1 minute sliding window
        synchronized(incomingThrottleLock) {
            val timestamps = incomingThrottleMap.getOrPut(senderPublicKey) { mutableListOf() }

            // Only entries older than 60 s are dropped; one exactly 60 s old still counts.
            timestamps.removeAll(RelayServiceIncomingThrottleFilter(now, windowMs))

            // With limit 5 and five timestamps in the window, the sixth message is refused and not
            // recorded, so refusals do not extend the throttle.
            if (timestamps.size >= limit) {
                return false
            }

            timestamps.add(now)
            return true
        }
    }

    /**
     * Forwards a message to other peers in the mesh.
     * Returns the list of peer IDs that received the message.
     */
    private suspend fun attemptForward(message: DralatoMessage, excludePeerHandles: Set<String> = emptySet(), originalTransferId: String? = null): List<String> {
        // The hop count is decremented before the check, so a message that arrives with ttlHops 1
        // is not forwarded.
        val relayMessage = message.copy(ttlHops = message.ttlHops - 1)

        // Zero or negative budgets stop here, before any serialization, stats or network work.
        if (relayMessage.ttlHops <= 0) {
            DebugLogger.d("RelayService", "TTL expired, not forwarding: ${message.messageId.take(20)}")
            return emptyList()
        }

        // Serialize message
        val dto = DralatoMessageDto.fromDralatoMessage(relayMessage)
        // The bytes that are sent carry the decremented TTL, so the next peer sees one hop fewer.
        val bytes = Json.encodeToString(DralatoMessageDto.serializer(), dto).toByteArray(Charsets.UTF_8)

        // This counts every attempt that gets past the TTL check, including ones that reach no
        // peer. The success counters below move only when at least one peer received the message.
        statsManager?.increment(StatKey.RELAY_TOTAL_COUNT)

        // Send to peers (excluding those we received from)
        val sentTo = wifiAwareManager.broadcastMessage(bytes, excludePeerHandles, originalTransferId)

        if (sentTo.isNotEmpty()) {
            DebugLogger.d("RelayService", "Forwarded ${message.messageId.take(20)} to ${sentTo.size} new peers")
            // Update in-memory stats for final UI result
            updateStats(RelayServiceAttemptForwardStats)

            // Update persistent stats
            statsManager?.increment(StatKey.MESSAGES_RELAYED)
            statsManager?.increment(StatKey.RELAY_SUCCESS_COUNT)
            // The payload size is added once per forward, however many peers received it.
            statsManager?.increment(StatKey.TOTAL_DATA_RELAYED_BYTES, bytes.size.toLong())

            // Track hops for milestone detection (use original TTL to calculate hops)
            val originalTTL = 500
            // Hops are counted against a fixed starting budget of 500, so a relay left with
            // ttlHops 3 after the decrement records 497 hops used.
            val hopsUsed = originalTTL - relayMessage.ttlHops
            statsManager?.checkHopMilestone(hopsUsed)

            // Track last hop delivery (one hop left after decrement)
            if (relayMessage.ttlHops == 1 && sentTo.contains(message.recipientPublicKey)) {
                statsManager?.increment(StatKey.RELAY_LAST_HOP_COUNT)
            }

            outboxService?.recordThroughputEvent() // Record network success
        }

        return sentTo
    }

    /**
     * Checks if this relay hub can forward another message without exceeding rate limits.
     * Returns true if allowed, false if rate limit exceeded.
     *
     * Thread-safe: Uses synchronized block for concurrent access.
     */
    private fun canForwardMessageAsRelayHub(): Boolean {
        // The hub-mode flag is read from preferences on every call, so toggling it takes effect on
        // the next check.
        val prefs = com.dralato.app.util.UserPreferences(context)

        // If relay hub mode is disabled, always allow
        if (!prefs.isRelayHubModeEnabled()) {
            return true
        }

        // Pruning and the size check share one lock, so concurrent callers see a consistent
        // window.
        synchronized(relayHubRateLimitLock) {
            val now = System.currentTimeMillis()
            // The window slides over the last 60 seconds. Timestamps older than that no longer
            // count toward the limit of 100.
            val oneMinuteAgo = now - 60000L

            // Remove old timestamps (batch operation)
            relayHubForwardTimestamps.removeAll(RelayServiceCanForwardMessageAsRelayHubFilter(oneMinuteAgo))

            // Check if we've exceeded the rate limit (100 messages per minute)
            return if (relayHubForwardTimestamps.size >= 100) {
                DebugLogger.w(
                    "RelayService",
                    "Relay hub rate limit exceeded: ${relayHubForwardTimestamps.size} messages in last minute"
                )
                false
            } else {
                true
            }
        }
    }


    /**
     * Cleans up incomplete chunk buffers that timed out (CHUNK_BUFFER_TIMEOUT_MS): asks the sender
     * for the missing chunks up to 3 times, then drops the buffer.
     * Called periodically to prevent memory leaks.
     */
    private fun cleanupChunkBuffers() {
        synchronized(chunkBuffersLock) {
            val now = System.currentTimeMillis()
            val originalSize = chunkBuffers.size

            chunkBuffers.entries.removeAll(RelayServiceChunkBufferCleanupFilter(now, this))

            val removedCount = originalSize - chunkBuffers.size
            if (removedCount > 0) {
                DebugLogger.d("RelayService", "Cleaned up $removedCount incomplete chunk buffer(s)")
            }
        }
    }

    internal suspend fun deliverGroupMessage(
        message: DralatoMessage,
        group: GroupEntity,
        senderPeerHandle: android.net.wifi.aware.PeerHandle,
    ) {
        try {
            // A repeat is still ACKed so the sending peer stops retrying. Without the ACK it would
            // keep resending a message this device has already handled.
            if (deliverySeenMessages.contains(message.messageId)) {
                DebugLogger.d("RelayService", "Duplicate group message - ignoring (but still sending ACK)")
                wifiAwareManager.sendAck(message.messageId, senderPeerHandle)
                return
            }

            // SECURITY: Validate TTL
            if (message.ttlHops > 500) {
                DebugLogger.w("RelayService", "SECURITY: Group message with invalid TTL (${message.ttlHops} > 500) from ...${DralatoProtocol.getShortHash(message.senderPublicKey)}")
                DebugLogger.w("Relay", "Rejected group message with invalid TTL: ${message.ttlHops}")
                val isKnownContact = repository.getContact(message.senderPublicKey) != null
                // Recording the rejection runs on the IO scope without waiting. Delivery returns
                // at once and does not depend on the stats write.
                scope.launch {
                    recordInvalidTtl(message, isKnownContact)
                }
                wifiAwareManager.sendAck(message.messageId, senderPeerHandle)
                return
            }

            // Verify sender is in the group membership (lazy discovery: add if missing)
            val membership = repository.getGroupMembership(group.groupPublicKey, message.senderPublicKey)
            // An unknown sender is added to the membership before decryption and signature checks.
            // A message that later fails those checks still leaves this membership row in place.
            if (membership == null) {
                // Lazy discovery: Add sender to group membership
                DebugLogger.d("RelayService", "Group message from unknown sender - adding to member list (lazy discovery)")
                val senderContact = repository.getContact(message.senderPublicKey)
                repository.addGroupMember(
                    GroupMembershipEntity(
                        groupPublicKey = group.groupPublicKey,
                        memberPublicKey = message.senderPublicKey,
                        memberDisplayName = senderContact?.name,
                        addedAt = System.currentTimeMillis(),
                        isContact = senderContact != null,
                    ),
                )
                DebugLogger.d("RelayService", "Lazy discovery: Added ...${DralatoProtocol.getShortHash(message.senderPublicKey)} to group ${group.groupName}")
            }

            // Peer that handed this message to us (for TTL-full inference below)
            val senderPeer = wifiAwareManager.getPeerByHandle(senderPeerHandle)
            val batchingPeerPublicKey = senderPeer?.devicePublicKey

            // Compute hops at delivery time
            val hopsUsed = 500 - message.ttlHops

            if (hopsUsed > 0) {
                statsManager?.setMax(StatKey.LONGEST_RELAY_CHAIN_HOPS, hopsUsed.toLong())
            }

            statsManager?.checkSixDegrees(hopsUsed)

            // Determine delivery type based on hopsUsed
            // DIRECT (0 hops) = relayer was sender, message came over direct connection
            // MESH (1+ hops) = message was relayed
            val deliveryType: DeliveryType
            // When the TTL is still full, the handing peer's key separates the cases. A match with
            // the sender means DIRECT; no known key means UNKNOWN; a different key means MESH.
            if (hopsUsed > 0) {
                DebugLogger.d("RelayService", "Group message received via MESH ($hopsUsed hop(s))")
                deliveryType = DeliveryType.MESH
            } else if (batchingPeerPublicKey != null && batchingPeerPublicKey == message.senderPublicKey) {
                DebugLogger.d("RelayService", "Group message received DIRECT from sender")
                deliveryType = DeliveryType.DIRECT
            } else if (batchingPeerPublicKey == null) {
                DebugLogger.d("RelayService", "Group message from peer with unknown key, TTL full - UNKNOWN")
                deliveryType = DeliveryType.UNKNOWN
            } else {
                DebugLogger.d("RelayService", "Group message received via MESH (peer key mismatch, TTL full)")
                deliveryType = DeliveryType.MESH
            }

            // Decrypt the message using group encryption
            val encryptedMessage = EncryptedMessage(
                ciphertext = message.content,
                iv = message.iv,
            )

            // Parse the encrypted private key from group.groupPrivateKey format: "encryptedContent:iv"
            val privateKeyParts = group.groupPrivateKey.split(":")
            if (privateKeyParts.size != 2) {
                DebugLogger.e("RelayService", "Invalid group private key format")
                return
            }
            val encryptedGroupPrivateKey = EncryptedMessage(privateKeyParts[0], privateKeyParts[1])
            val groupPrivateKey = cryptoManager.decryptGroupPrivateKeyFromStorage(encryptedGroupPrivateKey)

            val isCreatorMessage = message.senderPublicKey == group.creatorPublicKey
            // The ratchet path is used only for the creator, and only when a chainSeed exists.
            // Every other sender is decrypted with the plain group key alone.
            val decrypted = if (isCreatorMessage && group.chainSeed != null) {
                // Creator sends with ratcheted key — try base key first, then the current and next 10 counters
                try {
                    cryptoManager.decryptGroupMessage(encryptedMessage, groupPrivateKey, message.senderPublicKey)
                } catch (e: Exception) {
                    val startEpoch = group.chainEpoch
                    var result: String? = null
                    // For a message that the base key cannot decrypt, this tries the stored epoch
                    // and the next ten. With chainEpoch 7, that is counters 7 through 17
                    // inclusive, which is 11 attempts. If none works, the base-key exception is
                    // rethrown and the outer catch logs it.
                    for (c in startEpoch..(startEpoch + 10)) {
                        try {
                            val chainKey = cryptoManager.deriveChainKey(group.chainSeed, c)
                            result = cryptoManager.decryptGroupMessageWithChain(encryptedMessage, groupPrivateKey, message.senderPublicKey, chainKey)
                            // The stored epoch only moves forward, and only when a later counter
                            // succeeds. A message that decrypts at the current epoch leaves the
                            // row untouched. The loop never tries counters below chainEpoch.
                            if (c > startEpoch) {
                                repository.updateGroupChainKey(group.groupPublicKey, group.chainSeed, c)
                            }
                            break
                        } catch (ignored: Exception) {
                            // try next counter
                        }
                    }
                    result ?: throw e
                }
            } else {
                cryptoManager.decryptGroupMessage(encryptedMessage, groupPrivateKey, message.senderPublicKey)
            }

            // Verify sender's signature
            val signedContent = listOf(
                message.protocolVersion,
                message.messageId,
                message.senderPublicKey,
                message.recipientPublicKey,
                message.content,
                message.iv,
                message.timestamp.toString(),
                "500",  // Use canonical TTL for signature
            ).joinToString("|")
            // The signature covers the message with the TTL fixed at "500" rather than the live
            // ttlHops. Relays decrement the TTL without re-signing, so a changed hop count must
            // not break verification. For example, a message at ttlHops 497 is checked as if it
            // were still 500.
            val signatureValid = cryptoManager.verifySignature(
                data = signedContent,
                signatureBase64 = message.signature,
                senderPublicKey = message.senderPublicKey,
            )

            if (!signatureValid) {
                DebugLogger.w("RelayService", "Invalid signature on group message - rejecting")
                DebugLogger.w("Relay", "Group message: invalid signature")
                wifiAwareManager.sendAck(message.messageId, senderPeerHandle)
                return
            }

            // The id is marked as seen only after the signature checks out, so a forged copy
            // cannot block the genuine message; from here on, a retry of the same id just gets an
            // ACK at the top of the method.
            deliverySeenMessages.add(message.messageId)

            val contact = repository.getContact(message.senderPublicKey)
            val isContact = contact != null

            // Decode as BatchMessagePayload (includes RM/RA lists and heartbeat flag)
            val batchPayload = try {
                // ignoreUnknownKeys lets payloads carrying extra fields still parse. A parse
                // failure is ACKed so the peer does not resend a payload that can never be read.
                Json(builderAction = deliverGroupBatchPayloadJson).decodeFromString(BatchMessagePayload.serializer(), decrypted)
            } catch (e: Exception) {
                DebugLogger.e("RelayService", "Failed to parse group message batch: ${e.message}")
                wifiAwareManager.sendAck(message.messageId, senderPeerHandle)
                return
            }

            // SECURITY: Validate batch message count
            if (batchPayload.messages.size > 50) {
                DebugLogger.w("RelayService", "SECURITY: Batch message count too high (${batchPayload.messages.size} > 50) - rejecting batch")
                DebugLogger.w("Relay", "Rejected group message with excessive batch size: ${batchPayload.messages.size}")
                val isKnownContact = repository.getContact(message.senderPublicKey) != null
                scope.launch {
                    recordExcessiveBatchSize(message, isKnownContact)
                }
                return
            }

            DebugLogger.d("RelayService", "Received group batch ${batchPayload.batchSeq} with ${batchPayload.messages.size} messages")

            // Process member removals (RM list)
            batchPayload.RM?.let { removals ->
                if (removals.isEmpty()) return@let

                // SECURITY: Validate RM list size
                if (removals.size > 200) {
                    DebugLogger.w("RelayService", "SECURITY: RM list too large (${removals.size} > 200) - rejecting message")
                    DebugLogger.w("Relay", "Rejected group message with excessive RM list: ${removals.size}")
                    val isKnownContact = repository.getContact(message.senderPublicKey) != null
                    scope.launch {
                        recordExcessiveRmList(message, isKnownContact)
                    }
                    return
                }

                // SECURITY: Every entry must be an 8-char short hash
                if (removals.any { it.length != 8 }) {
                    DebugLogger.w("RelayService", "SECURITY: RM contains invalid short hashes (not 8 chars) - rejecting message")
                    DebugLogger.w("Relay", "Rejected group message with invalid RM hashes")
                    val isKnownContact = repository.getContact(message.senderPublicKey) != null
                    scope.launch {
                        recordInvalidHashFormat(message, isKnownContact)
                    }
                    return
                }

                // Only the creator's RM list deletes membership rows. An echo from a member can
                // only add removal marks not yet known, and it never marks this device itself.
                if (message.senderPublicKey != group.creatorPublicKey) {
                    // Non-creator echo: only learn removals not yet known
                    val ownShortHash = DralatoProtocol.getShortHash(cryptoManager.getPublicKeyString())
                    var learnedCount = 0
                    for (shortHash in removals) {
                        if (shortHash != ownShortHash) {
                            if (!repository.isGroupMemberRemovedByCreator(group.groupPublicKey, shortHash)) {
                                repository.markGroupMemberRemovedByShortHash(group.groupPublicKey, shortHash)
                                learnedCount++
                            }
                        }
                    }
                    if (learnedCount > 0) {
                        DebugLogger.d("RelayService", "RM echo from non-creator: $learnedCount new removal(s) learned")
                        DebugLogger.i("Relay", "Group: $learnedCount removal(s) echoed by member")
                    }
                } else {
                    DebugLogger.d("RelayService", "Processing ${removals.size} member removals from group creator: $removals")
                    val ownShortHash = DralatoProtocol.getShortHash(cryptoManager.getPublicKeyString())
                    // Self-removal deletes the whole group and returns after the ACK. Nothing
                    // later in the batch is processed for a group that no longer exists.
                    if (removals.contains(ownShortHash)) {
                        DebugLogger.w("RelayService", "SELF-REMOVAL: We ($ownShortHash) have been removed from group ${group.groupName} by creator")
                        DebugLogger.w("Relay", "You were removed from group ${group.groupName}")
                        onGroupRemoval?.invoke(group.groupName)
                        repository.deleteGroupChat(group)
                        DebugLogger.d("RelayService", "Group ${group.groupName} deleted from device")
                        wifiAwareManager.sendAck(message.messageId, senderPeerHandle)
                        return
                    }
                    // Rows are matched by hashing each member key to a short hash. Only the first
                    // match per hash is removed; the removal mark is written whether or not a row
                    // matched.
                    for (shortHash in removals) {
                        if (shortHash != ownShortHash) {
                            repository.markGroupMemberRemovedByShortHash(group.groupPublicKey, shortHash)
                            val member = repository.getGroupChatMembers(group.groupPublicKey)
                                .firstOrNull { DralatoProtocol.getShortHash(it.memberPublicKey) == shortHash }
                            if (member != null) {
                                repository.removeGroupMember(group.groupPublicKey, member.memberPublicKey)
                                DebugLogger.d("RelayService", "  - Removed $shortHash from membership table")
                            }
                            DebugLogger.d("RelayService", "  - Marked member $shortHash as removed from group ${group.groupName}")
                        }
                    }
                    DebugLogger.i("Relay", "Group: ${removals.size} member(s) removed by creator")
                }
            }

            // Process member re-additions (RA list)
            batchPayload.RA?.let { readditions ->
                if (readditions.isEmpty()) return@let

                // SECURITY: Validate RA list size
                if (readditions.size > 200) {
                    DebugLogger.w("RelayService", "SECURITY: RA list too large (${readditions.size} > 200) - rejecting message")
                    DebugLogger.w("Relay", "Rejected group message with excessive RA list: ${readditions.size}")
                    val isKnownContact = repository.getContact(message.senderPublicKey) != null
                    scope.launch {
                        deliverGroupExcessiveRaViolation(message, isKnownContact)
                    }
                    return
                }

                // SECURITY: Every entry must be an 8-char short hash
                if (readditions.any { it.length != 8 }) {
                    DebugLogger.w("RelayService", "SECURITY: RA contains invalid short hashes (not 8 chars) - rejecting message")
                    DebugLogger.w("Relay", "Rejected group message with invalid RA hashes")
                    val isKnownContact = repository.getContact(message.senderPublicKey) != null
                    scope.launch {
                        deliverGroupInvalidHashViolation(message, isKnownContact)
                    }
                    return
                }

                // A member echo can only clear a mark that is still recorded. The creator's list
                // clears marks unconditionally.
                if (message.senderPublicKey != group.creatorPublicKey) {
                    // Non-creator echo: only clear removals we still have recorded
                    var learnedCount = 0
                    for (shortHash in readditions) {
                        if (repository.isGroupMemberRemovedByCreator(group.groupPublicKey, shortHash)) {
                            repository.markGroupMemberReAddedByShortHash(group.groupPublicKey, shortHash)
                            learnedCount++
                        }
                    }
                    if (learnedCount > 0) {
                        DebugLogger.d("RelayService", "RA echo from non-creator: $learnedCount re-addition(s) learned")
                        DebugLogger.i("Relay", "Group: $learnedCount re-addition(s) echoed by member")
                    }
                } else {
                    DebugLogger.d("RelayService", "Processing ${readditions.size} member re-additions from group creator: $readditions")
                    for (shortHash in readditions) {
                        repository.markGroupMemberReAddedByShortHash(group.groupPublicKey, shortHash)
                        DebugLogger.d("RelayService", "  - Cleared removal for member $shortHash (re-added to group ${group.groupName})")
                    }
                    DebugLogger.i("Relay", "Group: ${readditions.size} member(s) re-added by creator")
                }
            }

            // Process heartbeat toggle — creator-only trust
            batchPayload.HB?.let { hb ->
                if (message.senderPublicKey == group.creatorPublicKey && (hb == "CHBE" || hb == "CHBD")) {
                    val enabled = hb == "CHBE"
                    if (group.creatorHeartbeatEnabled != enabled) {
                        repository.updateGroupHeartbeatEnabled(group.groupPublicKey, enabled)
                        DebugLogger.d("RelayService", "HB: Creator set heartbeat to ${if (enabled) "enabled" else "disabled"}")
                    }
                }
            }

            // This check runs after the RM and RA lists are applied. A removal or re-addition
            // carried in this same message therefore already decides whether the sender's batch is
            // kept. A rejected sender's message is ACKed so it is not resent.
            val senderShortHash = DralatoProtocol.getShortHash(message.senderPublicKey)
            val isRemovedMember = repository.isGroupMemberRemovedByCreator(
                group.groupPublicKey, senderShortHash
            )
            if (isRemovedMember) {
                DebugLogger.w("RelayService", "SILENT REJECTION: Message from removed member $senderShortHash - ACKed but ditched")
                DebugLogger.w("Relay", "Rejected message from removed member")
                wifiAwareManager.sendAck(message.messageId, senderPeerHandle)
                return
            }

            // Process each message in the batch
            var anySaved = false
            var hasBurnMessage = false
            val userPrefs = UserPreferences(context)
            val breakLinksEnabled = userPrefs.isBreakLinksEnabled()

            // Store each message with its unique messageId
            batchPayload.messages.forEach { batchedMsg ->
                if (batchedMsg.messageType == "BM") {
                    hasBurnMessage = true
                }

                var text = DralatoProtocol.sanitizeIncomingContent(batchedMsg.text)
                if (breakLinksEnabled) {
                    text = DralatoProtocol.sanitizeLinks(text)
                }

                // Each batch entry is stored under "<messageId>_<seq>". A result of 0 or less is
                // treated as an already stored duplicate and skipped. This is why a redelivered
                // batch adds nothing and triggers no notification.
                val result = repository.saveGroupChatMessage(
                    GroupMessageEntity(
                        messageId = "${message.messageId}_${batchedMsg.seq}",  // Unique per message
                        groupPublicKey = group.groupPublicKey,
                        senderPublicKey = message.senderPublicKey,
                        encryptedContent = "${message.content}:${message.iv}",
                        plaintextContent = if (isContact) text else null,
                        timestamp = message.timestamp,
                        deliveryType = deliveryType,
                        messageType = batchedMsg.messageType,
                        receivedAt = System.currentTimeMillis(),
                        ttlHops = message.ttlHops,
                    ),
                )

                if (result <= 0) {
                    DebugLogger.d("RelayService", "  - Message ${batchedMsg.seq}: duplicate, ignored")
                    return@forEach
                }

                anySaved = true
                if (batchedMsg.messageType == "BM") {
                    statsManager?.increment(StatKey.BURN_MESSAGES_RECEIVED)
                }

                DebugLogger.d("RelayService", "  - Message ${batchedMsg.seq}: saved${if (batchedMsg.isEmergency) " [SOS]" else ""}")

                // Group continuity: Handle GROUP-MEMBER-LEFT system messages
                if (batchedMsg.messageType == "GROUP-MEMBER-LEFT") {
                    // Remove the sender from group membership
                    repository.removeGroupMember(group.groupPublicKey, message.senderPublicKey)
                    DebugLogger.d("RelayService", "  - Auto-removed ${message.senderPublicKey.take(8)} from group (member left voluntarily)")
                    // The leaver's row is removed on every device. Only the creator also records
                    // the leaver in its removal list, so later RM lists carry it.
                    if (group.isCreator) {
                        // Creator makes sure the leaver is recorded in the removal list
                        val leaverShortHash = DralatoProtocol.getShortHash(message.senderPublicKey)
                        if (!repository.isGroupMemberRemovedByCreator(group.groupPublicKey, leaverShortHash)) {
                            repository.removeGroupMemberByCreator(group.groupPublicKey, message.senderPublicKey)
                            DebugLogger.w("RelayService", "SECURITY: Creator verified and added leaver to RM (was missing)")
                        } else {
                            DebugLogger.d("RelayService", "  - Creator verified: Leaver already in RM")
                        }
                    }
                }

                // Keep the expected member count in step with membership system messages
                val expectedMemberCount = repository.getGroupChat(group.groupPublicKey)?.expectedMemberCount ?: 0
                when (batchedMsg.messageType) {
                    "GROUP-MEMBER-REMOVED", "GROUP-MEMBER-LEFT" -> if (expectedMemberCount > 1) {
                        repository.updateGroupExpectedMemberCount(group.groupPublicKey, expectedMemberCount - 1)
                        DebugLogger.d("RelayService", "  - expectedMemberCount \u2192 ${expectedMemberCount - 1} (member removed/left)")
                    }
                    "GROUP-MEMBER-ADDED", "GROUP-MEMBER-READDED" -> if (message.senderPublicKey == group.creatorPublicKey) {
                        repository.updateGroupExpectedMemberCount(group.groupPublicKey, expectedMemberCount + 1)
                        DebugLogger.d("RelayService", "  - expectedMemberCount \u2192 ${expectedMemberCount + 1} (member added/readded by creator)")
                    }
                }

                if (batchedMsg.messageType == "GROUP-DELETED") {
                    // Deletion takes effect only when the creator sends it. The loop continues
                    // over the remaining batch entries afterwards.
                    if (message.senderPublicKey == group.creatorPublicKey) {
                        DebugLogger.w("RelayService", "GROUP DELETED: Creator deleted group ${group.groupName}")
                        DebugLogger.w("Relay", "Group ${group.groupName} was deleted by creator")
                        onGroupRemoval?.invoke(group.groupName)
                        repository.deleteGroupChat(group)
                        DebugLogger.d("RelayService", "  - Group ${group.groupName} deleted from device")
                    } else {
                        DebugLogger.w("RelayService", "SECURITY: Rejected GROUP_DELETED from non-creator")
                        DebugLogger.w("Relay", "Ignored group deletion from non-creator")
                    }
                }
            }

            if (anySaved) {
                val senderName = if (isContact) contact?.name else DralatoProtocol.formatGroupIdentifier(message.senderPublicKey)
                DebugLogger.d("RelayService", "Group message delivered to ${group.groupName} from $senderName")
                DebugLogger.d("Relay", "Group msg delivered: ${group.groupName}")

                // The creator's last-message time is updated only when something new was stored.
                // Repeats do not refresh it.
                if (isCreatorMessage) {
                    repository.updateGroupLastCreatorMessageAt(group.groupPublicKey, System.currentTimeMillis())
                    DebugLogger.d("RelayService", "  - Creator heartbeat updated for group ${group.groupName}")
                }

                if (contact != null) {
                    repository.updateGroupMemberContactStatus(message.senderPublicKey, true)
                    repository.updateLastSeen(message.senderPublicKey)
                }

                // Messages are still stored for an ignored member; only the notification is
                // suppressed.
                if (!repository.isGroupMemberIgnored(group.groupPublicKey, message.senderPublicKey)) {
                    val totalUnread = repository.getTotalCombinedUnreadCount()
                    notificationManager.showGroupMessageNotification(group, contact, 1, totalUnread, hasBurnMessage)
                }
            }

            // Send ACK immediately
            DebugLogger.d("RelayService", "Sending ACK for group message ${message.messageId.take(20)}")
            // The ACK goes out whether or not any entry was new, so a resend of a fully stored
            // batch still stops the peer's retries.
            wifiAwareManager.sendAck(message.messageId, senderPeerHandle)
            updateStats(deliverGroupStatsUpdate)
            statsManager?.increment(StatKey.MESSAGES_RECEIVED)
            statsManager?.set(StatKey.GHOST_RECEIVED_TODAY, 1L) // Mark feature usage

            statsManager?.let { manager ->
                val totalUnread = repository.getTotalCombinedUnreadCount()
                manager.onUnreadCountUpdated(totalUnread)
            }

            // Drop the message from the relay queue
            repository.deleteRelayMessage(message.messageId)
        } catch (e: Exception) {
            // Any failure is logged and swallowed; no ACK is sent, so the peer may retry.
            DebugLogger.e("RelayService", "Error delivering group message: ${e.message}", e)
            DebugLogger.e("Relay", "Group message delivery error: ${e.javaClass.simpleName}")
        }
    }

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
            if (message.messageId in deliverySeenMessages) {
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
                    deliverToRecipientInvalidTtlViolation(message, senderKnown)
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
                statsManager?.setMax(com.dralato.app.util.StatKey.LONGEST_RELAY_CHAIN_HOPS, hopsTraversed.toLong())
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
                val json = Json(builderAction = deliverToRecipientJson)
                val groupInvite = json.decodeFromString(GroupInviteMessage.serializer(), plaintext)
                if (groupInvite.messageType == "GROUP-INVITE") {
                    DebugLogger.d("RelayService", "Received GROUP-INVITE from ${senderContact.name}")
                    deliverySeenMessages.add(message.messageId)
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
                val cckJson = Json(builderAction = deliverToRecipientChainSeedUpdateJson)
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
                    deliverySeenMessages.add(message.messageId)
                    wifiAwareManager.sendAck(message.messageId, handle)
                    return
                }
            } catch (e: Exception) {
                // Not a chain seed update - continue to batch parsing
            }
            
            // Parse as BatchMessagePayload
            // Mesh messages are BATCH format with JSON containing array of message texts
            try {
                val batchJson = Json(builderAction = deliverToRecipientBatchJson)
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
                        plaintextContent = finalMsgContent,
                        timestamp = msg.ts ?: message.timestamp,
                        sequenceNumber = msg.seq,
                        status = com.dralato.app.database.MessageStatus.SENT,
                        batchSequenceNumber = batchMessage.batchSeq,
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
                    plaintextContent = finalMsgContent,
                    timestamp = message.timestamp,  // Signed timestamp, not local receivedAt
                    sequenceNumber = message.sequenceNumber,
                    status = com.dralato.app.database.MessageStatus.SENT,
                    batchSequenceNumber = null,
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
            deliverySeenMessages.add(message.messageId)
            
            // Keep seen cache from growing indefinitely: drop the oldest half
            if (deliverySeenMessages.size > MAX_DELIVERY_SEEN_CACHE) {
                deliverySeenMessages.removeAll(deliverySeenMessages.take(MAX_DELIVERY_SEEN_CACHE / 2).toSet())
            }
            
            // Update stats and notify UI
            updateStats(deliverToRecipientStatsUpdate)
            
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
            // Failures are logged; no ACK is sent, so the peer may retry.
            DebugLogger.e("RelayService", "Error delivering direct message: ${e.message}", e)
            DebugLogger.e("Relay", "Direct message delivery error: ${e.javaClass.simpleName}")
        }
    }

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
                    handleIncomingMessageInvalidTtlViolation(message, isContact)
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
                    updateStats(RelayQueueExpiredStatsUpdate)
                    return@forEach
                }
                
                // B. CHECK TTL HOPS
                if (entity.ttlHops <= 0) {
                    DebugLogger.w("RelayService", "Message $messageIdShort TTL hops exhausted, removing")
                    DebugLogger.w("Relay", "→ TTL EXHAUSTED: $messageIdPrefix... (0 hops left)")
                    repository.deleteRelayMessage(entity.messageId)
                    updateStats(RelayQueueTtlExhaustedStatsUpdate)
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
                    timestamp = entity.timestamp,
                    isContact = isCurrentContact,
                    isHubIdentity = isRelayHubMode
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

    private fun updateStats(update: (RelayStats) -> RelayStats) {
        _relayStats.value = update(_relayStats.value)
    }

    /**
     * Handle received chunk and attempt reassembly.
     *
     * Chunking flow:
     * 1. Store chunk in buffer under messageHash (extracted from chunk header)
     * 2. When all chunks received (chunkCount matches), combine and return complete message
     * 3. If the buffer is older than 120 seconds or would exceed 10000 bytes, clear it
     *
     * messageHash is extracted from the chunk header, NOT from peerHandle.hashCode(),
     * so all chunks of a message are grouped together even if they come
     * from different peer handles.
     *
     * SECURITY: Validates message size limits to prevent DoS attacks from malicious
     * senders claiming huge chunk counts or sending oversized chunk data.
     *
     * @param peerHandle Sender's peer handle
     * @param chunk Received chunk data (format: [chunkIndex:chunkCount:messageHash]actualData)
     * @return Complete message (or the unchunked data as-is), null if still waiting for chunks or rejected
     */
    internal fun reassembleIfChunked(peerHandle: PeerHandle, chunk: ByteArray): ReassembledMessage? {
        // Parse chunk format: [chunkIndex:chunkCount:messageHash]actualData
        if (chunk.isEmpty() || chunk[0] != '['.toByte()) {
            // Not chunked, return as-is
            return ReassembledMessage(chunk, null)
        }

        // Look for the end of the header within the first 40 bytes
        val headerEnd = chunk.take(40).indexOfFirst { it == ']'.toByte() }
        if (headerEnd == -1) {
            // Malformed chunk header
            return ReassembledMessage(chunk, null)
        }

        val headerBytes = chunk.sliceArray(0..headerEnd)
        val headerStr = String(headerBytes, Charsets.UTF_8)

        // Parse: [chunkIndex:chunkCount:messageHash]
        val headerRegex = """^\[(\d+):(\d+):([a-f0-9-]+)\]$""".toRegex()
        val matchResult = headerRegex.matchEntire(headerStr)

        if (matchResult == null) {
            // Malformed header
            return ReassembledMessage(chunk, null)
        }

        val chunkIndex = matchResult.groupValues[1].toIntOrNull()
        val chunkCount = matchResult.groupValues[2].toIntOrNull()
        val messageHash = matchResult.groupValues[3]

        // Rejecting here, rather than falling back to raw data, drops a chunk whose header parses
        // but whose numbers overflow Int or whose index is outside 0 until count.
        if (chunkIndex == null || chunkCount == null || chunkCount < 1 || chunkIndex >= chunkCount) {
            DebugLogger.w("RelayService", "Invalid chunk header values (index=${matchResult.groupValues[1]}, count=${matchResult.groupValues[2]}) - rejecting chunk for message $messageHash")
            return null
        }

        // SECURITY: Validate message size limits (prevent DoS attacks)
        // Use the RECEIVER's configured chunk size, NOT the sender's
        val userPreferences = UserPreferences(context)
        val receiverChunkSize = userPreferences.wifiAwareChunkSize

        // Allow at least 100 chunks, or enough chunks for 10000 bytes at the
        // receiver's chunk size plus a margin of 20
        val minReasonableChunks = maxOf(100, 10000 / receiverChunkSize + 20)

        if (chunkCount > minReasonableChunks) {
            val errorMsg = "SECURITY: Chunk count too high ($chunkCount > $minReasonableChunks) - rejecting message $messageHash [receiverChunkSize=${receiverChunkSize}B]"
            DebugLogger.w("RelayService", errorMsg)
            DebugLogger.w("Relay", "Rejected message with excessive chunk count: $chunkCount [receiverChunkSize=${receiverChunkSize}B]")
            return null
        }

        // Extract actual chunk data
        val actualData = chunk.sliceArray(headerEnd + 1 until chunk.size)

        // SECURITY: Validate chunk size
        // Allow maximum of receiverChunkSize + 60 bytes
        val maxExpectedOverhead = 60  // Maximum header overhead
        // With a 500-byte receiver chunk size, a payload of up to 560 bytes is accepted.
        val maxAllowedChunkSize = receiverChunkSize + maxExpectedOverhead
        if (actualData.size > maxAllowedChunkSize) {
            val errorMsg = "SECURITY: Chunk payload too large (${actualData.size} > $maxAllowedChunkSize bytes) - rejecting chunk $chunkIndex for message $messageHash [receiverChunkSize=${receiverChunkSize}B]"
            DebugLogger.w("RelayService", errorMsg)
            DebugLogger.w("Relay", "Rejected oversized chunk: ${actualData.size} bytes [receiverChunkSize=${receiverChunkSize}B]")
            return null
        }

        // Check if this message has already been fully reassembled
        // If so, send ACK-COMPLETE and reject this chunk
        if (fullyReassembledHashes.containsKey(messageHash)) {
            // Send immediate ACK-COMPLETE to sender (only once per relay node)
            val alreadyAckedKey = "$messageHash:${peerHandle.hashCode()}"
            // The key pairs the message hash with the peer handle's hash code, so each sending
            // handle gets at most one ACK-COMPLETE per already-received message, and later retries
            // get silence.
            if (!ackedDuplicateRelays.containsKey(alreadyAckedKey)) {
                ackedDuplicateRelays[alreadyAckedKey] = System.currentTimeMillis()
                wifiAwareManager.sendChunkAck("COMPLETE:$messageHash", peerHandle)
            }
            return null  // Reject chunk, message already received
        }

        // Duplicates are detected per message hash and chunk index, regardless of which peer
        // handle delivered the chunk.
        val uniqueChunkKey = "$messageHash:$chunkIndex"
        val now = System.currentTimeMillis()

        // Check for duplicate chunk (prevents re-buffering/re-processing)
        if (receivedChunks.containsKey(uniqueChunkKey)) {
            // A duplicate is ignored even if its bytes differ from the first copy; the first copy
            // stored wins.
            DebugLogger.d("RelayService", "Ignoring duplicate chunk $chunkIndex/$chunkCount for message $messageHash")
            DebugLogger.d("Relay", "Duplicate chunk $chunkIndex ignored for $messageHash")

            // If message was already delivered to us but sender doesn't know, re-send ACK-COMPLETE (only once per relay node)
            if (deliveredToUsHashes.containsKey(messageHash)) {
                val ackCompleteKey = "$messageHash:${peerHandle.hashCode()}"
                if (!ackedDuplicateRelays.containsKey(ackCompleteKey)) {
                    ackedDuplicateRelays[ackCompleteKey] = System.currentTimeMillis()
                    wifiAwareManager.sendChunkAck("COMPLETE:$messageHash", peerHandle)
                    DebugLogger.d("RelayService", "Sent CHUNK-ACK-COMPLETE to relay node for already-delivered message $messageHash")
                    DebugLogger.i("Relay", "→ ACK to relay: already delivered ${messageHash}")
                }
            }

            return null  // Don't re-send ACK for regular duplicates
        }

        // Mark chunk as received to prevent duplicate buffering
        receivedChunks[uniqueChunkKey] = now

        // EARLY SELF-ECHO DETECTION: Check if this is chunk 0 containing a message we sent
        // This prevents buffering our own multi-chunk messages that are being echoed back
        if (chunkIndex == 0) {
            // Any failure in this best-effort check is logged, and the chunk is buffered normally.
            try {
                val payloadStr = String(actualData, Charsets.UTF_8)
                if (payloadStr.startsWith("""{"v":"dralato""")) {
                    // Extract the sender key ("from") from the JSON payload (simple regex, no Gson needed)
                    val senderKeyRegex = """"from":"([^"]+)"""".toRegex()
                    val senderKeyMatch = senderKeyRegex.find(payloadStr)

                    // This compares the key to our own public key string. A match drops only chunk
                    // 0, so later chunks of the same message still enter a buffer until it expires
                    // or is cleaned up.
                    if (senderKeyMatch != null && senderKeyMatch.groupValues[1] == cryptoManager.getPublicKeyString()) {
                        DebugLogger.d("RelayService", "SELF-ECHO FILTER (early): Ignoring chunk 0 from self for message $messageHash")
                        DebugLogger.d("Relay", "Self-echo detected at chunk level - ignoring message $messageHash")
                        return null
                    }
                }
            } catch (e: Exception) {
                // Parsing failed or not the format we expect, continue normal processing
                DebugLogger.d("RelayService", "Could not parse chunk 0 for self-echo check: ${e.message}")
            }
        }

        // SYNCHRONIZED BLOCK: Ensures thread-safe access to chunkBuffers
        synchronized(chunkBuffersLock) {
            // Get or create buffer for this message
            val buffer = chunkBuffers.getOrPut(messageHash) {
                // The first chunk to arrive fixes the expected count and the sender handle for the
                // whole message.
                val newBuffer = ChunkBuffer(totalChunks = chunkCount, senderPeerHandle = peerHandle)
                DebugLogger.d("RelayService", "Created new chunk buffer for message $messageHash (bufferId=${newBuffer.bufferId})")
                newBuffer
            }

            // Every chunk of a message must declare the same chunk count
            if (buffer.totalChunks != chunkCount) {
                DebugLogger.w("RelayService", "Chunk count mismatch ($chunkCount != ${buffer.totalChunks}) - rejecting chunk $chunkIndex for message $messageHash")
                // The seen-marker is removed so that a correctly counted copy of this index can
                // still be accepted later.
                receivedChunks.remove(uniqueChunkKey)
                return null
            }

            // Check for expiry
            val buffersize = System.currentTimeMillis() - buffer.firstSeen
            // Age is measured from the buffer's creation, not from its last chunk. A message whose
            // chunks are spread over more than 120 seconds is dropped as soon as the next chunk
            // arrives after that point.
            if (buffersize > CHUNK_BUFFER_EXPIRY_MS) {
                val errorMsg = "SECURITY: Chunk buffer expired (${buffersize}ms > 120s) - removing buffer for message $messageHash"
                DebugLogger.w("RelayService", errorMsg)
                DebugLogger.w("Relay", "Removed expired chunk buffer: ${buffersize}ms old")
                // Only the buffer is removed; the seen-markers for its chunks stay in
                // receivedChunks, so resent copies of those chunks are ignored as duplicates.
                chunkBuffers.remove(messageHash)
                return null
            }

            // Check buffer size limit BEFORE adding
            val currentBufferSize = buffer.chunks.values.sumOf { it.size }
            val wouldBeSize = currentBufferSize + actualData.size
            // The limit applies to the sum of payload bytes across all chunks of one message:
            // 9,800 bytes buffered plus a 300-byte chunk gives 10,100, and the whole message is
            // discarded.
            if (wouldBeSize > MAX_CHUNK_BUFFER_SIZE_BYTES) {
                val errorMsg = "SECURITY: Buffer would exceed 10KB ($wouldBeSize bytes) - rejecting chunk $chunkIndex for message $messageHash"
                DebugLogger.w("RelayService", errorMsg)
                DebugLogger.w("Relay", "Rejected chunk - buffer would exceed 10KB: $wouldBeSize bytes")
                chunkBuffers.remove(messageHash)  // Discard entire message
                return null
            }

            // Store sender handle for ACK if not set yet
            if (buffer.senderPeerHandle == null) {
                buffer.senderPeerHandle = peerHandle
            }

            // Store chunk
            buffer.chunks[chunkIndex] = actualData

            DebugLogger.d("RelayService", "Stored chunk $chunkIndex/$chunkCount (${actualData.size} bytes) for message $messageHash (bufferId=${buffer.bufferId}) [receiverChunkSize=${receiverChunkSize}B]")

            // Check if all chunks received
            if (buffer.chunks.size == chunkCount) {
            DebugLogger.d("RelayService", "All $chunkCount chunks received, reassembling... (bufferId=${buffer.bufferId})")
            buffer.senderPeerHandle?.let { sender ->
                // Send ACK (COMPLETE) to sender
                wifiAwareManager.sendChunkAck("COMPLETE:$messageHash", sender)
                DebugLogger.d("RelayService", "Sent CHUNK-ACK-COMPLETE for message $messageHash")
            }

            // Log the size of each expected chunk
            for (i in 0 until chunkCount) {
                val chunkSize = buffer.chunks[i]?.size ?: "MISSING"
                DebugLogger.d("RelayService", "  Chunk $i: $chunkSize bytes")
            }

            val totalSize = buffer.chunks.values.sumOf { it.size }
            // The total is summed from stored chunks, so the array exactly fits the ordered copy
            // below.
            val completeMessage = ByteArray(totalSize)
            var offset = 0

            // Assemble in strict order, checking for missing chunks
            for (i in 0 until chunkCount) {
                val chunk = buffer.chunks[i]
                if (chunk == null) {
                    val errorMsg = "Missing chunk $i during reassembly! (bufferId=${buffer.bufferId})"
                    DebugLogger.e("RelayService", errorMsg)
                    chunkBuffers.remove(messageHash)
                    return null  // Cannot reassemble, discard
                }
                System.arraycopy(chunk, 0, completeMessage, offset, chunk.size)
                offset += chunk.size
            }

            DebugLogger.d("RelayService", "Reassembled message: $offset bytes total (bufferId=${buffer.bufferId})")

            // Track this hash as fully reassembled to reject ALL future chunks
            // This prevents re-buffering duplicate chunks even if chunk 0 is among them
            fullyReassembledHashes[messageHash] = System.currentTimeMillis()

            // Clear buffer after successful reassembly
            chunkBuffers.remove(messageHash)

            return ReassembledMessage(completeMessage, messageHash)
            } else {
                // Not all chunks received yet - schedule cleanup if not already scheduled
                if (!chunkCleanupScheduled) {
                    // The flag ensures only one cleanup is pending at a time. The flag is read
                    // here under chunkBuffersLock, but scheduleChunkBufferCleanup sets it outside
                    // the lock.
                    scheduleChunkBufferCleanup()
                }
                return null
            }
        } // END OF SYNCHRONIZED BLOCK
    }

    // Record a forward timestamp for rate limiting when Relay Hub mode is enabled
    private fun recordRelayHubForward() {
        if (UserPreferences(context).isRelayHubModeEnabled()) {
            synchronized(relayHubRateLimitLock) {
                // Timestamps are recorded only while Relay Hub mode is enabled; forwards made with
                // it off leave no record.
                relayHubForwardTimestamps.add(System.currentTimeMillis())
            }
        }
    }

    /**
     * Periodic cleanup of old chunk buffers to prevent memory leaks.
     * Runs every 10 seconds and reschedules itself while any buffers remain.
     * Scheduled when a chunk is stored and its message is not yet complete.
     */
    private fun scheduleChunkBufferCleanup() {
        // Set before posting, so a chunk arriving before the callback runs does not post a second
        // cleanup.
        chunkCleanupScheduled = true
        // The callback runs on the main looper, not on the thread that received the chunk.
        chunkCleanupHandler.postDelayed({
            cleanupChunkBuffers()

            // Check if we should continue cleaning (after cleanup, check again in case all cleared)
            synchronized(chunkBuffersLock) {
                // Cleanup re-arms itself only while buffers remain. When the map is empty the
                // cycle stops, and the next incomplete chunk starts it again.
                if (chunkBuffers.isNotEmpty()) {
                    chunkCleanupScheduled = false  // Reset so scheduleChunkBufferCleanup can set it true again
                    scheduleChunkBufferCleanup()
                } else {
                    chunkCleanupScheduled = false
                }
            }
        }, CHUNK_BUFFER_CLEANUP_INTERVAL_MS)
    }

    /**
     * Schedule periodic relay work (every 2 minutes, 1 minute flex).
     */
    private fun scheduleRelayWork() {
        // Two minutes is above WorkManager's 15-minute minimum for periodic work, so the system
        // clamps the actual interval upward.
        val relayRequest = PeriodicWorkRequestBuilder<RelayWorker>(
            2, TimeUnit.MINUTES,
            1, TimeUnit.MINUTES
        )
            .setConstraints(
                Constraints.Builder()
                    .setRequiresBatteryNotLow(false)
                    .build()
            )
            .addTag(RELAY_WORK_TAG)
            .build()

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            RELAY_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,  // Keep existing if already scheduled
            relayRequest
        )
    }

    /**
     * Schedule periodic cleanup work (every 1 hour).
     */
    private fun scheduleCleanupWork() {
        val cleanupRequest = PeriodicWorkRequestBuilder<CleanupWorker>(
            1, TimeUnit.HOURS
        )
            .setConstraints(
                Constraints.Builder()
                    .setRequiresBatteryNotLow(false)
                    .build()
            )
            .addTag(CLEANUP_WORK_TAG)
            .build()

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            CLEANUP_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            cleanupRequest
        )
    }

    /**
     * Runs suspend repository calls in sequence: pruning confirmations, expiring messages,
     * retention deletion, quota enforcement, then a fresh storage reading so the stats reflect the
     * post-quota size.
     */
    suspend fun cleanup() {
        // Clean orphaned confirmedChunkDeliveries entries for chunks that no longer exist in
        // relay queue
        val activeChunkHashes =
                repository.getActiveRelayMessages().mapNotNull { it.originalChunkHash }.toSet()
        // The key set is copied to a list before filtering so removals below do not race the live
        // view while delivery confirmations keep arriving.
        val orphanedHashes =
                confirmedChunkDeliveries.keys().toList().filter { it !in activeChunkHashes }
        // Only hashes absent from the active relay queue are dropped, so confirmations for chunks
        // still queued survive cleanup.
        orphanedHashes.forEach { confirmedChunkDeliveries.remove(it) }
        if (orphanedHashes.isNotEmpty()) {
            DebugLogger.d(
                    "RelayService",
                    "Pruned ${orphanedHashes.size} orphaned confirmedChunkDeliveries entries"
            )
        }

        // Clean up expired relay messages from database
        val expiredCount = repository.cleanupExpiredRelayMessages()

        // Time-based retention cleanup: delete messages older than the retention cutoff
        val deletedByRetention = Ref.IntRef()
        val deletedGroupMessages = Ref.IntRef()
        val userPrefs = UserPreferences(context)
        val cutoffTimestamp = userPrefs.getMessageRetentionCutoffTimestamp()
        // A cutoff of zero or less disables time-based retention; both counters then stay at zero.
        if (cutoffTimestamp > 0) {
            deletedByRetention.element = repository.deleteMessagesOlderThan(cutoffTimestamp)
            deletedGroupMessages.element = repository.deleteOldGroupMessages(cutoffTimestamp)
        }

        // Enforce quota limits
        repository.enforceRelayStorageQuota(
                maxBytes = getMaxRelayStorageBytes(),
                maxCount = getMaxRelayQueueMessages()
        )

        // Update storage stats
        val newStorageUsed = repository.getRelayStorageUsed()
        // Expired, retention-deleted and group messages are all counted together as expired in the
        // stats.
        updateStats(
                RelayServiceCleanupStatsUpdate(expiredCount, deletedByRetention, deletedGroupMessages, newStorageUsed)
        )
    }

    /** Get current relay statistics */
    fun getStats(): RelayStats = _relayStats.value

    /**
     * Entry point for processing the relay queue. Uses a Mutex to prevent concurrent execution. If
     * processing is already in progress, sets a flag so the queue is processed again two seconds
     * after the current run completes.
     */
    suspend fun processRelayQueue(targetDeviceId: String? = null) {
        // Try to acquire the mutex without blocking
        if (!relayQueueMutex.tryLock()) {
            // Processing already in progress, flag for rerun
            pendingRelayRerun.set(true)
            DebugLogger.d(
                    "RelayService",
                    "Relay queue already running - flagging for immediate rerun"
            )
            return
        }

        try {
            // A rerun flagged while this call holds the lock is picked up in the finally block
            // below, so callers that return early still get their peers served.
            processRelayQueueInternal(targetDeviceId)
        } finally {
            // Unlock happens before the rerun check so the recursive processRelayQueue() call
            // below can acquire the mutex itself.
            relayQueueMutex.unlock()

            // Check if a rerun was requested while we were processing
            if (pendingRelayRerun.getAndSet(false)) {
                // Wait briefly before rerunning
                delay(2000)
                DebugLogger.d(
                        "RelayService",
                        "Pending rerun triggered - processing relay queue again for late-arriving peers"
                )
                // The rerun passes no target device, so it processes the whole queue rather than
                // only the peer that triggered the skipped call; another request arriving during
                // the rerun sets the flag again and chains one more run.
                processRelayQueue()
            }
        }
    }

    /** Record that a message was successfully delivered */
    fun recordMessageDelivered() {
        updateStats(MessageDeliveredStatsUpdate)
    }

    /** Record that a message failed to deliver */
    fun recordMessageFailed() {
        updateStats(MessageFailedStatsUpdate)
    }

    /** Resets relay statistics to zero. */
    fun resetRelayStats() {
        _relayStats.value = RelayStats()
    }

    /**
     * Sets the callback to check if a conversation is currently open and passes it on to the
     * notification manager.
     */
    fun setConversationOpenChecker(checker: (String) -> Boolean) {
        isConversationOpen = checker
        // The same checker is shared with the notification manager so it can consult whether a
        // conversation is open.
        notificationManager.conversationOpenChecker = checker
    }

    /** Sets the game manager for routing game-related messages. */
    fun setGameManager(gm: GameManager) {
        gameManager = gm
    }

    /** Sets the outbox batching service. */
    fun setOutboxService(obs: OutboxBatchingService) {
        this.outboxService = obs
    }

    /** Sets the callback for handling received group invites. */
    fun setGroupInviteCallback(callback: (GroupInviteMessage, String) -> Unit) {
        onGroupInviteReceived = callback
    }

    /** Sets the callback for handling group removal when a member removes us. */
    fun setGroupRemovalCallback(callback: (String) -> Unit) {
        onGroupRemoval = callback
    }

    /** Sets the stats manager. */
    fun setStatsManager(sm: StatsManager) {
        statsManager = sm
    }

    /**
     * Starts the relay service. Sets up Wi-Fi Aware callbacks, launches relay queue processing,
     * schedules WorkManager tasks and chunk buffer cleanup.
     */
    fun start() {
        DebugLogger.d("RelayService", "Starting relay service")

        // Set up callbacks from Wi-Fi Aware
        wifiAwareManager.setRelayMessageHandler(peerMessageHandler())

        // Set up new peer discovery callback to trigger relay processing
        wifiAwareManager.setOnNewPeerDiscovered(peerDiscoveredHandler())

        // Set up chunk delivery confirmation callback
        // Tracks which peers confirmed receipt of each chunk
        wifiAwareManager.setOnChunkDeliveryConfirmed(deliveryConfirmationHandler())

        // Keep the blocked contacts out of the Wi-Fi Aware send targets
        scope.launch { observeBlockedContactKeys() }

        // Process the relay queue
        scope.launch { processRelayQueue() }

        // Schedule WorkManager tasks
        scheduleRelayWork()
        scheduleCleanupWork()
        scheduleChunkBufferCleanup()

        DebugLogger.d("RelayService", "RelayService started successfully")
    }

    /**
     * Stops the relay service. Cancels coroutines, removes handler callbacks, cancels WorkManager
     * tasks.
     */
    fun stop() {
        // Cancelling the scope also stops any pending two-second rerun delay inside
        // processRelayQueue.
        scope.cancel()
        chunkCleanupHandler.removeCallbacksAndMessages(null)
        WorkManager.getInstance(context).cancelUniqueWork(RELAY_WORK_NAME)
        WorkManager.getInstance(context).cancelUniqueWork(CLEANUP_WORK_NAME)
    }

    /**
     * Both WorkManager unique-work names cancelled in stop() must match the names used when the
     * work is scheduled, or the tasks keep running after stop.
     */
    companion object {
        private const val CLEANUP_WORK_NAME = "dralato_cleanup_worker"
        private const val CLEANUP_WORK_TAG = "cleanup"
        private const val RELAY_WORK_NAME = "dralato_relay_worker"
        private const val RELAY_WORK_TAG = "relay"

        // Message expiration constants
        private const val CHUNK_BUFFER_EXPIRY_MS = 120_000L  // 2 minutes - discard incomplete chunks
        private const val CHUNK_BUFFER_CLEANUP_INTERVAL_MS = 10_000L  // 10 seconds - cleanup interval

        // Buffer size limits (per-message)
        private const val MAX_CHUNK_BUFFER_SIZE_BYTES = 10_000
    }
}
