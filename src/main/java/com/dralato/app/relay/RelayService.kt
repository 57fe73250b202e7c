package com.dralato.app.relay

import android.content.Context
import android.net.wifi.aware.PeerHandle
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.internal.StabilityInferred
import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.database.DralatoRepository
import com.dralato.app.database.RelayQueueEntity
import com.dralato.app.game.GameManager
import com.dralato.app.messaging.OutboxBatchingService
import com.dralato.app.network.PeerReputationManager
import com.dralato.app.network.RateLimiter
import com.dralato.app.network.RelayValidator
import com.dralato.app.network.WiFiAwareManager
import com.dralato.app.notifications.MessageNotificationManager
import com.dralato.app.protocol.DralatoMessage
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.StatKey
import com.dralato.app.util.StatsManager
import com.dralato.app.util.UserPreferences
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json

@StabilityInferred(parameters = 0)
class RelayService(
    private val context: Context,
    private val repository: DralatoRepository,
    private val cryptoManager: CryptographyManager,
    private val rateLimiter: RateLimiter,
    private val validator: RelayValidator,
    private val wifiAwareManager: WiFiAwareManager,
    private val peerReputationManager: PeerReputationManager
) {

    private var chunkCleanupScheduled: Boolean = false

    // Optional OutboxBatchingService for message delivery
    private var outboxService: OutboxBatchingService? = null

    // Optional StatsManager for longest-relay-chain tracking
    private var statsManager: StatsManager? = null

    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    // Notification manager for message notifications
    private val notificationManager = MessageNotificationManager(context)

    // Incoming message rate limit - per sender, sliding window of message timestamps
    private val incomingThrottleMap = mutableMapOf<String, MutableList<Long>>()
    private val incomingThrottleLock = Any()

    // Chunk delivery confirmations that have already been handled
    private val confirmedChunkDeliveries = ConcurrentHashMap<String, Set<String>>()

    // Deduplication - track seen message IDs to prevent reprocessing
    // Uses in-memory cache for speed; database check for persistence across restarts
    private val seenMessages = mutableSetOf<String>()
    private val MAX_SEEN_CACHE = 10000

    // Chunk reassembly buffers
    private val chunkBuffers = mutableMapOf<String, ChunkBuffer>()
    private val chunkBuffersLock = Any()  // Synchronization lock for thread-safe access

    // Chunk buffer timeout - discard incomplete chunks after 15 seconds
    internal val CHUNK_BUFFER_TIMEOUT_MS = 15_000L

    private val chunkCleanupHandler = Handler(Looper.getMainLooper())

    private val receivedChunks: MutableMap<String, Long> =
        Collections.synchronizedMap(object : LinkedHashMap<String, Long>() {})
    private val deliveredToUsHashes: MutableMap<String, Long> =
        Collections.synchronizedMap(object : LinkedHashMap<String, Long>() {})
    private val ackedDuplicateRelays: MutableMap<String, Long> =
        Collections.synchronizedMap(object : LinkedHashMap<String, Long>() {})
    private val fullyReassembledHashes: MutableMap<String, Long> =
        Collections.synchronizedMap(object : LinkedHashMap<String, Long>() {})

    private val _relayStats = MutableStateFlow(RelayStats())
    val relayStats: StateFlow<RelayStats> = _relayStats

    private val relayQueueMutex = Mutex()
    private val pendingRelayRerun = AtomicBoolean(false)
    private var lastMaintenancePeerSet: Set<String> = emptySet()
    private val relayHubForwardTimestamps = mutableListOf<Long>()
    private val relayHubRateLimitLock = Any()

    // Checks whether the conversation with the given contact is currently open
    private var isConversationOpen: ((String) -> Boolean)? = null

    // Callback for received group invites
    private var onGroupInviteReceived: ((String, String) -> Unit)? = null

    // Callback for removal from a group
    private var onGroupRemoval: ((String) -> Unit)? = null

    // GameManager for handling incoming game messages
    private var gameManager: GameManager? = null

    suspend fun acceptForRelay(
        message: DralatoMessage,
        sourcePeer: PeerHandle,
        sourceMac: String? = null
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
            statsManager?.setMax(StatKey.LONGEST_RELAY_CHAIN_HOPS, relayChainHops)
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
                return  // No ACK
            }

            val totalRelaysToday = repository.getRelayRateLimitGlobalCount()
            if (totalRelaysToday >= 1000) {
                DebugLogger.d("RelayService", "Global relay rate limit reached (${totalRelaysToday} msgs today)")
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
        val queueQuota = if (userPreferences.isRelayHubModeEnabled) {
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
            receivedAt = message.timestamp,
            hopCount = message.ttlHops - 1,
            expiresAt = expiresAt,
            sizeBytes = messageSize,
            queuedAt = System.currentTimeMillis(),
            contentType = "",
            receivedFromPeerId = sourceMac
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
            processRelayQueue()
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
        val limit = UserPreferences(context).getContactThrottleLimit()
        val now = System.currentTimeMillis()
        val windowMs = 60 * 1000L  // 1 minute sliding window
        synchronized(incomingThrottleLock) {
            val timestamps = incomingThrottleMap.getOrPut(senderPublicKey) { mutableListOf() }

            // Entries exactly 60 s old are dropped, so the window covers the last 59,999 ms.
            timestamps.removeAll { now - it >= windowMs }

            // With limit 5 and five timestamps in the window, the sixth message is refused and not
            // recorded, so refusals do not extend the throttle.
            if (timestamps.size >= limit) {
                return false
            }

            timestamps.add(now)
            return true
        }
    }

    companion object {
        private const val CLEANUP_WORK_NAME = "dralato_cleanup_worker"
        private const val CLEANUP_WORK_TAG = "cleanup"
        private const val RELAY_WORK_NAME = "dralato_relay_worker"
        private const val RELAY_WORK_TAG = "relay"
    }

}
