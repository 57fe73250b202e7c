/*
 * Returns a copy of the stats with messagesForwarded incremented by one.
 */
package com.dralato.app.relay

internal object RelayServiceAttemptForwardStats : Function1<RelayStats, RelayStats> {
    override fun invoke(updateStats: RelayStats): RelayStats = updateStats.copy(messagesForwarded = updateStats.messagesForwarded + 1)
}
