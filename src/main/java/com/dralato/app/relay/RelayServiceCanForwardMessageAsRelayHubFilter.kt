/*
 * Tests whether a timestamp falls strictly before the given cutoff.
 */
package com.dralato.app.relay

internal class RelayServiceCanForwardMessageAsRelayHubFilter(
    private val oneMinuteAgo: Long,
) : (Long) -> Boolean {
    override fun invoke(timestamp: Long): Boolean = timestamp < oneMinuteAgo
}
