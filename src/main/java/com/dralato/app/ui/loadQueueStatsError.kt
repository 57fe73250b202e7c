/*
 * Writes an error text with the exception message into all four stats states, then ends the
 * refresh. A null message shows as "null" through the string templates.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

fun loadQueueStatsError(
    e: Exception,
    healthDashboard: MutableState<String>,
    outboxStats: MutableState<String>,
    relayStats: MutableState<String>,
    stuckMessages: MutableState<String>,
    isRefreshing: MutableState<Boolean>
) {
    healthDashboard.value = "Error loading stats: ${e.message}"
    outboxStats.value = "Error: ${e.message}"
    relayStats.value = "Error: ${e.message}"
    stuckMessages.value = "Error: ${e.message}"
    isRefreshing.value = false
}
