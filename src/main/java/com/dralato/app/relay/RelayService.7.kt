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
import com.dralato.app.network.WiFiAwareManager
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.UserPreferences
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow

class RelayService(
    private val context: Context,
    private val wifiAwareManager: WiFiAwareManager,
    private val cryptoManager: CryptographyManager
) {
    companion object {
        private const val RELAY_WORK_NAME = "dralato_relay_worker"
        private const val CLEANUP_WORK_NAME = "dralato_cleanup_worker"

        // Message expiration constants
        private const val CHUNK_BUFFER_EXPIRY_MS = 120_000L  // 2 minutes - discard incomplete chunks
        private const val CHUNK_BUFFER_CLEANUP_INTERVAL_MS = 10_000L  // 10 seconds - cleanup interval

        // Buffer size limits (per-message)
        private const val MAX_CHUNK_BUFFER_SIZE_BYTES = 10_000
    }

    // Store received chunks: messageHash -> ChunkBuffer
    private val chunkBuffers = mutableMapOf<String, ChunkBuffer>()
    private val chunkBuffersLock = Any()  // Synchronizes all operations on chunkBuffers map
    private val receivedChunks = Collections.synchronizedMap(mutableMapOf<String, Long>())  // messageHash:chunkIndex -> timestamp
    private val chunkCleanupHandler = Handler(Looper.getMainLooper())
    private var chunkCleanupScheduled = false  // Flag to prevent multiple scheduled cleanups
    private val deliveredToUsHashes = mutableMapOf<String, Long>()  // Track messages delivered to us to re-ACK duplicates
    private val ackedDuplicateRelays = Collections.synchronizedMap(mutableMapOf<String, Long>())  // Track which relay nodes we've ACKed for already-delivered messages
    private val fullyReassembledHashes = Collections.synchronizedMap(mutableMapOf<String, Long>())  // Track fully reassembled message hashes to reject ANY chunks (even chunk 0) for already-received messages
    private val _relayStats = MutableStateFlow(RelayStats())

    // Relay Hub mode rate limiting
    private val relayHubForwardTimestamps = mutableListOf<Long>()  // Timestamps of recent relay hub forwards
    private val relayHubRateLimitLock = Any()  // Synchronizes access to timestamps list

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
    private fun reassembleIfChunked(peerHandle: PeerHandle, chunk: ByteArray): ReassembledMessage? {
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
        val receiverChunkSize = userPreferences.getWifiAwareChunkSize()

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
                if (payloadStr.startsWith("""{"protocolVersion":"dralato""")) {
                    // Extract senderPublicKey from the JSON payload (simple regex, no Gson needed)
                    val senderKeyRegex = """"senderPublicKey":"([^"]+)"""".toRegex()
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
                val newBuffer = ChunkBuffer(expectedChunkCount = chunkCount, senderPeerHandle = peerHandle)
                DebugLogger.d("RelayService", "Created new chunk buffer for message $messageHash (bufferId=${newBuffer.bufferId})")
                newBuffer
            }

            // Every chunk of a message must declare the same chunk count
            if (buffer.expectedChunkCount != chunkCount) {
                DebugLogger.w("RelayService", "Chunk count mismatch ($chunkCount != ${buffer.expectedChunkCount}) - rejecting chunk $chunkIndex for message $messageHash")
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
            .addTag("relay")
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
            .addTag("cleanup")
            .build()

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            CLEANUP_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            cleanupRequest
        )
    }
}
