/*
 * Copies the four prepared stats texts into their shared states and then ends the refresh,
 * matching loadQueueStatsError so both outcomes clear isRefreshing last.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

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
    healthDashboard.value = healthText
    outboxStats.value = outboxText
    relayStats.value = relayText
    // A text starting with "0 Stuck" hides the attention card in DatabaseDebugListContent.
    stuckMessages.value = stuckText
    isRefreshing.value = false
}
