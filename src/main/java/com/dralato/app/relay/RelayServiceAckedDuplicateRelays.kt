package com.dralato.app.relay

// Access-ordered map; evicts beyond 200 entries or when the eldest entry is older than 10 minutes.
class RelayServiceAckedDuplicateRelays :
    LinkedHashMap<String, Long>(200, 0.75F, true) {
    /**
     * Access order means a lookup refreshes position, so the eldest is the least recently touched,
     * not the oldest insert.
     */
    public override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>): Boolean =
        size > 200 || (System.currentTimeMillis() - eldest.value) > 600_000
}
