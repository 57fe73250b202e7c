package com.dralato.app.relay

/**
 * Same update as RelayQueueExpiredStatsUpdate: a copy with messagesExpired incremented by one.
 */
internal object RelayQueueTtlExhaustedStatsUpdate : (RelayStats) -> RelayStats {
    override fun invoke(updateStats: RelayStats): RelayStats {
        return updateStats.copy(messagesExpired = updateStats.messagesExpired + 1)
    }
}
