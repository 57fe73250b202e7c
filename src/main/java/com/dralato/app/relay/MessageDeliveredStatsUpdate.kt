/*
 * Stats updater that returns a copy of RelayStats with messagesDelivered raised by one.
 */
package com.dralato.app.relay

internal object MessageDeliveredStatsUpdate : (RelayStats) -> RelayStats {
    override fun invoke(s: RelayStats): RelayStats =
        s.copy(messagesDelivered = s.messagesDelivered + 1)
}
