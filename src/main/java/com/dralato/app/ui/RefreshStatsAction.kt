/*
 * Wraps a call to loadQueueStats as a no-argument function value, so it can be used wherever a ()
 * -> Unit handler is expected.
 */
package com.dralato.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class RefreshStatsAction(
    private val coroutineScope: CoroutineScope,
    private val isRefreshing: MutableState<Boolean>,
    private val context: Context,
    private val healthDashboard: MutableState<String>,
    private val outboxStats: MutableState<String>,
    private val relayStats: MutableState<String>,
    private val stuckMessages: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        // Passing the MutableState holders rather than their values lets loadQueueStats write
        // results that any composable reading those same holders will show.
        loadQueueStats(
            coroutineScope,
            isRefreshing,
            context,
            healthDashboard,
            outboxStats,
            relayStats,
            stuckMessages,
        )
    }
}
