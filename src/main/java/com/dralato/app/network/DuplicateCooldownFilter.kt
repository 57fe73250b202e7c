/*
 * Predicate over name-to-timestamp entries that accepts entries older than the manager's
 * duplicate-discovery cooldown.
 */
package com.dralato.app.network

class DuplicateCooldownFilter(
    private val now: Long, private val manager: WiFiAwareManager
) : (Map.Entry<String, Long>) -> Boolean {
    /**
     * The comparison is strict; for example, with a 5000 ms cooldown, an entry aged 5000 ms is
     * rejected and one aged 5001 ms is accepted.
     */
    override fun invoke(entry: Map.Entry<String, Long>): Boolean =
        (now - entry.value) > manager.DUPLICATE_DISCOVERY_COOLDOWN_MS
}
