package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

/**
 * Supplies the database debug list as a lazy-list builder; health, outbox and relay items are
 * always added, in that order, and the stuck item is added only conditionally.
 */
class DatabaseDebugListContent(
    private val healthDashboard: MutableState<String>,
    private val outboxStats: MutableState<String>,
    private val relayStats: MutableState<String>,
    private val stuckMessages: MutableState<String>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.item {
            com.dralato.app.ui.DatabaseHealthItem(healthDashboard)
        }

        scope.item {
            com.dralato.app.ui.DatabaseOutboxItem(outboxStats)
        }

        scope.item {
            com.dralato.app.ui.DatabaseRelayItem(relayStats)
        }

        // Only list stuck messages when there is something other than "0 Stuck" to report
        if (
            com.dralato.app.ui.getStuckMessages(stuckMessages).length > 0 &&
            !com.dralato.app.ui.getStuckMessages(stuckMessages).contains("0 Stuck")
        ) {
            scope.item {
                com.dralato.app.ui.DatabaseStuckItem(stuckMessages)
            }
        }
    }
}
