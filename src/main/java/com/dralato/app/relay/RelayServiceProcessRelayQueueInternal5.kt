package com.dralato.app.relay

/**
 * Same update as the Internal4 variant: a copy with messagesExpired incremented by one.
 */
internal object RelayServiceProcessRelayQueueInternal5 : (RelayStats) -> RelayStats {
    override fun invoke(updateStats: RelayStats): RelayStats {
        return updateStats.copy(messagesExpired = updateStats.messagesExpired + 1)
    }
}
