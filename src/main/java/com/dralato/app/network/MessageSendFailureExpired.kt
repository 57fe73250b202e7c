/*
 * Predicate that marks message-send failure timestamps as lying outside the manager's failure
 * window.
 */
package com.dralato.app.network

class MessageSendFailureExpired(
    private val currentTime: Long, private val manager: WiFiAwareManager
) : (Long) -> Boolean {
    /**
     * The cutoff is currentTime minus the window; for example, with 100000 and a 30000 window,
     * 69999 is expired and 70000 is kept.
     */
    override fun invoke(timestamp: Long): Boolean =
        timestamp < currentTime - manager.MESSAGE_SEND_FAILURE_WINDOW_MS
}
