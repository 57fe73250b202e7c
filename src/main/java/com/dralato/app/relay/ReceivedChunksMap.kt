/*
 * Access-ordered map from key to a millisecond timestamp; each insert may evict the least recently
 * used entry.
 */
package com.dralato.app.relay

internal class ReceivedChunksMap : LinkedHashMap<String, Long>(1000, 0.75f, true) {
    private val maxSize = 1000
    private val expireDurationMs = 60 * 1000L // 60 seconds

    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>): Boolean {
        val isExpired = System.currentTimeMillis() - eldest.value > expireDurationMs
        val isOverCapacity = size > maxSize
        // At most one entry is dropped per put, so expired entries stay until they become the
        // eldest.
        return isExpired || isOverCapacity
    }
}
