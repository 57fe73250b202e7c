/*
 * Decides, for one entry of a map of chunk buffers keyed by message id, whether that buffer should
 * be dropped; the result is true only when it has timed out and no retry is made. A timed-out
 * buffer with fewer than three retries and a known sender gets a MISSING acknowledgement listing
 * its absent chunk ids. Its retry count is then raised and its start time reset, so it is kept for
 * another timeout window.
 */
package com.dralato.app.relay

import com.dralato.app.util.DebugLogger

internal class RelayServiceChunkBufferCleanupFilter(
    private val now: Long,
    private val service: RelayService,
) : Function1<Map.Entry<String, RelayService.ChunkBuffer>, Boolean> {
    override fun invoke(entry: Map.Entry<String, RelayService.ChunkBuffer>): Boolean {
        val messageId = entry.key
        val chunkBuffer = entry.value
        val age: Long = now - chunkBuffer.firstSeen
        // Strictly greater, so a buffer exactly CHUNK_BUFFER_TIMEOUT_MS old is kept.
        var timedOut: Boolean = age > service.CHUNK_BUFFER_TIMEOUT_MS
        var shouldRemove = timedOut
        if (shouldRemove) {
            DebugLogger.w(
                "RelayService",
                (((((("Chunk buffer timed out after " + (((now - chunkBuffer.firstSeen) / 1000)).toString()) +
                    "s: message=" + messageId) +
                    ", bufferId=" + chunkBuffer.bufferId) +
                    ", chunks=" + chunkBuffer.chunks.size) +
                    "/" + chunkBuffer.totalChunks) +
                    ", retryCount=" + chunkBuffer.retryCount),
            )
            val shouldRetry = chunkBuffer.retryCount < 3 && chunkBuffer.senderPeerHandle != null
            if (shouldRetry) {
                val missingChunks = ArrayList<Int>()
                run {
                    var chunkId = 0
                    // Scans ids 0 until totalChunks; e.g. totalChunks 4 with chunks 0 and 2 stored
                    // gives "1,3".
                    while (chunkId < chunkBuffer.totalChunks) {
                        val missing = !chunkBuffer.chunks.containsKey(chunkId)
                        if (missing) {
                            missingChunks.add(chunkId)
                        }
                        chunkId++
                    }
                }
                // If no chunk is missing, no acknowledgement is sent and the timed-out buffer is
                // still removed.
                var shouldSendAck = missingChunks.isNotEmpty()
                if (shouldSendAck) {
                    val missingList = missingChunks.joinToString(",")
                    service.wifiAwareManager.sendChunkAck("MISSING:$messageId:$missingList", chunkBuffer.senderPeerHandle!!)
                    DebugLogger.d(
                        "RelayService",
                        "Sent CHUNK-ACK-MISSING for $messageId: missing chunks $missingList (retry ${chunkBuffer.retryCount + 1}/3)",
                    )
                    // Resetting firstSeen restarts the timeout, so the next retry comes one full
                    // window later.
                    chunkBuffer.retryCount++
                    chunkBuffer.firstSeen = now
                    shouldRemove = false
                }
            } else if (chunkBuffer.retryCount >= 3) {
                DebugLogger.e("RelayService", "Max retries (3) exceeded for message $messageId - giving up")
            }
        }
        return shouldRemove
    }
}
