package com.dralato.app.relay

import android.content.Context
import android.net.wifi.aware.PeerHandle
import android.os.Handler
import android.os.Looper
import androidx.work.WorkManager
import com.dralato.app.database.DralatoRepository
import com.dralato.app.game.GameManager
import com.dralato.app.messaging.OutboxBatchingService
import com.dralato.app.models.Message
import com.dralato.app.network.WiFiAwareManager
import com.dralato.app.notifications.MessageNotificationManager
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.StatsManager
import com.dralato.app.util.UserPreferences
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
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class RelayService(
        private val context: Context,
        private val wifiAwareManager: WiFiAwareManager,
        private val repository: DralatoRepository
) {
    /**
     * Both WorkManager unique-work names cancelled in stop() must match the names used when the
     * work is scheduled, or the tasks keep running after stop.
     */
    companion object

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

    // Peers that confirmed receipt of each chunk, keyed by chunk hash
    private val confirmedChunkDeliveries = ConcurrentHashMap<String, MutableSet<String>>()

    /**
     * Bound to the main looper, so posted chunk-buffer cleanup runs on the UI thread; stop()
     * clears every pending callback here.
     */
    private val chunkCleanupHandler = Handler(Looper.getMainLooper())

    /**
     * SupervisorJob keeps one failing relay coroutine from cancelling the others; after stop()
     * cancels this scope, launches from it no longer run, so the service is not restartable on
     * this instance.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var statsManager: StatsManager? = null
    private var gameManager: GameManager? = null
    private var outboxService: OutboxBatchingService? = null
    private var onGroupInviteReceived: ((String, Message) -> Unit)? = null
    private var onGroupRemoval: ((String) -> Unit)? = null

    // Callback to check if a conversation is currently open
    private var isConversationOpen: ((String) -> Boolean)? = null

    // Notification manager for showing message notifications
    private val notificationManager = MessageNotificationManager(context)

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
        var deletedByRetention = 0
        var deletedGroupMessages = 0
        val userPrefs = UserPreferences(context)
        val cutoffTimestamp = userPrefs.getMessageRetentionCutoffTimestamp()
        // A cutoff of zero or less disables time-based retention; both counters then stay at zero.
        if (cutoffTimestamp > 0) {
            deletedByRetention = repository.deleteMessagesOlderThan(cutoffTimestamp)
            deletedGroupMessages = repository.deleteOldGroupMessages(cutoffTimestamp)
        }

        // Enforce quota limits
        repository.enforceRelayStorageQuota(
                maxSizeMB = getMaxRelayStorageBytes(),
                maxMessages = getMaxRelayQueueMessages()
        )

        // Update storage stats
        val newStorageUsed = repository.getRelayStorageUsed()
        // Expired, retention-deleted and group messages are all counted together as expired in the
        // stats.
        updateStats {
            it.copy(
                    messagesExpired =
                            it.messagesExpired + expiredCount + deletedByRetention + deletedGroupMessages,
                    storageUsedBytes = newStorageUsed
            )
        }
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
        updateStats { it.copy(messagesDelivered = it.messagesDelivered + 1) }
    }

    /** Record that a message failed to deliver */
    fun recordMessageFailed() {
        updateStats { it.copy(messagesFailed = it.messagesFailed + 1) }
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
    fun setGroupInviteCallback(callback: (String, Message) -> Unit) {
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
        wifiAwareManager.setRelayMessageHandler { messageBytes, peerHandle ->
            handleRelayMessage(messageBytes, peerHandle)
        }

        // Set up new peer discovery callback to trigger relay processing
        wifiAwareManager.setOnNewPeerDiscovered { peerId ->
            scope.launch { processRelayQueue(peerId) }
        }

        // Set up chunk delivery confirmation callback
        // Tracks which peers confirmed receipt of each chunk
        wifiAwareManager.setOnChunkDeliveryConfirmed { chunkHash, peerId ->
            confirmedChunkDeliveries.getOrPut(chunkHash) { ConcurrentHashMap.newKeySet() }.add(peerId)
        }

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
        WorkManager.getInstance(context).cancelUniqueWork("dralato_relay_worker")
        WorkManager.getInstance(context).cancelUniqueWork("dralato_cleanup_worker")
    }
}
