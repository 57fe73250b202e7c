/*
 * Returns true for timestamps strictly earlier than now minus windowMs.
 */
package com.dralato.app.relay

internal class RelayServiceIncomingThrottleFilter(
    private val now: Long,
    private val windowMs: Long,
) : (Long) -> Boolean {
    override fun invoke(timestamp: Long): Boolean = timestamp < now - windowMs
}
