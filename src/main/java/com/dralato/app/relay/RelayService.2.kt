package com.dralato.app.relay

import android.content.Context
import com.dralato.app.messaging.OutboxBatchingService
import com.dralato.app.network.WiFiAwareManager
import com.dralato.app.protocol.DralatoMessage
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.StatKey
import com.dralato.app.util.StatsManager
import kotlinx.serialization.json.Json

/**
 * Handles message relaying through the mesh network.
 *
 * Responsibilities:
 * - Forward received messages to other peers (relay)
 * - Apply TTL hop limits
 */
class RelayService(private val context: Context) {

    private val wifiAwareManager = WiFiAwareManager(context)
    private var outboxService: OutboxBatchingService? = null

    // Statistics managers
    private var statsManager: StatsManager? = null

    // Rate limiting for relay hub mode
    private val relayHubForwardTimestamps = mutableListOf<Long>()
    private val relayHubRateLimitLock = Any()

    // Chunk reassembly buffers (messageId -> ChunkBuffer)
    // Synchronized access for thread safety with periodic cleanup
    private val chunkBuffers = mutableMapOf<String, ChunkBuffer>()
    private val chunkBuffersLock = Any()

    /**
     * Forwards a message to other peers in the mesh.
     * Returns the list of peer IDs that received the message.
     */
    private suspend fun attemptForward(message: DralatoMessage, excludePeers: Set<String> = emptySet(), meshNetworkHint: String? = null): List<String> {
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
        val sentTo = wifiAwareManager.broadcastMessage(bytes, excludePeers, meshNetworkHint)

        if (sentTo.isNotEmpty()) {
            DebugLogger.d("RelayService", "Forwarded ${message.messageId.take(20)} to ${sentTo.size} new peers")
            // Update in-memory stats for final UI result
            updateStats { it.copy(messagesRelayed = it.messagesRelayed + 1) }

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
        if (!prefs.isRelayHubModeEnabled) {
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
            relayHubForwardTimestamps.removeAll { it < oneMinuteAgo }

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
     * Cleans up incomplete chunk buffers older than 5 minutes.
     * Called periodically to prevent memory leaks.
     */
    private fun cleanupChunkBuffers() {
        synchronized(chunkBuffersLock) {
            val now = System.currentTimeMillis()
            val originalSize = chunkBuffers.size

            // Buffers are removed by age alone, whether or not they are complete. Any buffer
            // created more than 300,000 ms ago is dropped.
            chunkBuffers.entries.removeIf { (_, buffer) ->
                (now - buffer.createdAt) > 300_000 // 5 minutes
            }

            val removedCount = originalSize - chunkBuffers.size
            if (removedCount > 0) {
                DebugLogger.d("RelayService", "Cleaned up $removedCount incomplete chunk buffer(s)")
            }
        }
    }
}
