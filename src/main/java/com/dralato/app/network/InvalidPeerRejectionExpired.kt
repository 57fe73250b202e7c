/*
 * Predicate that marks invalid-peer rejection timestamps as lying outside the manager's rejection
 * window.
 */
package com.dralato.app.network

class InvalidPeerRejectionExpired(
    private val currentTime: Long, private val manager: WiFiAwareManager
) : (Long) -> Boolean {
    /**
     * Timestamps strictly older than the cutoff are accepted; for example, with currentTime 100000
     * and a 30000 window, 69999 is accepted and 70000 is not.
     */
    override fun invoke(timestamp: Long): Boolean =
        timestamp < currentTime - manager.INVALID_PEER_REJECTION_WINDOW_MS
}
