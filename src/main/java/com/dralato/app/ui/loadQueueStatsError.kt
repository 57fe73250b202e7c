package com.dralato.app.ui

import androidx.compose.runtime.MutableState

/**
 * Mirrors the success path, but fills every section with the exception message.
 */
fun loadQueueStatsError(
    e: Exception,
    healthDashboard: MutableState<String>,
    outboxStats: MutableState<String>,
    relayStats: MutableState<String>,
    stuckMessages: MutableState<String>,
    isRefreshing: MutableState<Boolean>
) {
    com.dralato.app.ui.setHealthDashboard(healthDashboard, "Error loading stats: ${e.message}")
    com.dralato.app.ui.setOutboxStats(outboxStats, "Error: ${e.message}")
    com.dralato.app.ui.setRelayStats(relayStats, "Error: ${e.message}")
    com.dralato.app.ui.setStuckMessages(stuckMessages, "Error: ${e.message}")
    // Clears refreshing on failure as well, so a failed load never leaves the refresh indicator
    // stuck on.
    com.dralato.app.ui.setIsRefreshing(isRefreshing, false)
}
