package com.dralato.app.ui

import androidx.compose.runtime.MutableState

/**
 * Applies a completed stats load to the four text states in one pass.
 */
fun loadQueueStatsSuccess(
    healthText: String,
    outboxText: String,
    relayText: String,
    stuckText: String,
    healthDashboard: MutableState<String>,
    outboxStats: MutableState<String>,
    relayStats: MutableState<String>,
    stuckMessages: MutableState<String>,
    isRefreshing: MutableState<Boolean>
) {
    com.dralato.app.ui.setHealthDashboard(healthDashboard, healthText)
    com.dralato.app.ui.setOutboxStats(outboxStats, outboxText)
    com.dralato.app.ui.setRelayStats(relayStats, relayText)
    com.dralato.app.ui.setStuckMessages(stuckMessages, stuckText)
    // Refreshing is cleared last, after all four texts hold the new values.
    com.dralato.app.ui.setIsRefreshing(isRefreshing, false)
}
