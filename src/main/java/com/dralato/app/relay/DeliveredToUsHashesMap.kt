/*
 * Tracks hashes with millisecond timestamps, evicting the least recently used once past 100
 * entries or ten minutes old.
 */
package com.dralato.app.relay

class DeliveredToUsHashesMap : LinkedHashMap<String, Long>(100, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>): Boolean {
        val now = System.currentTimeMillis()
        // Runs only after an insert and removes at most one entry per insert.
        return size > 100 || (now - eldest.value) > 10 * 60 * 1000L
    }
}
