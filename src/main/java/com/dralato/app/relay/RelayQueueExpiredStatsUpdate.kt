/*
 * Stats updater that returns a copy of RelayStats with messagesExpired raised by one.
 */
package com.dralato.app.relay

internal object RelayQueueExpiredStatsUpdate : (RelayStats) -> RelayStats {
    override fun invoke(updateStats: RelayStats): RelayStats {
        return updateStats.copy(messagesExpired = updateStats.messagesExpired + 1)
    }
}
