/*
 * Tracks hashes with millisecond timestamps, evicting the least recently used once past 500
 * entries or thirty minutes old.
 */
package com.dralato.app.relay

class FullyReassembledHashesMap : LinkedHashMap<String, Long>(500, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>): Boolean {
        val now = System.currentTimeMillis()
        // Runs only after an insert, so stale entries persist until the next insert.
        return size > 500 || (now - eldest.value) > 30 * 60 * 1000L
    }
}
