/*
 * Fills a lazy list with debug cards. The system status, outbox queue and relay queue cards are
 * always added, each reading its own shared text state, and an attention card follows only for a
 * qualifying stuck-messages text.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

class DatabaseDebugListContent(
    private val healthDashboard: MutableState<String>,
    private val outboxStats: MutableState<String>,
    private val relayStats: MutableState<String>,
    private val stuckMessages: MutableState<String>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.item { SystemStatusCard(healthDashboard)(this) }

        scope.item { OutboxQueueCard(outboxStats)(this) }

        scope.item { RelayQueueCard(relayStats)(this) }

        // Only list stuck messages when there is something other than "0 Stuck" to report
        if (
            stuckMessages.value.length > 0 &&
            !stuckMessages.value.startsWith("0 Stuck")
        ) {
            // Error text such as "Error: timeout" also passes this check, so the card appears on
            // load failures too.
            scope.item { AttentionNeededCard(stuckMessages)(this) }
        }
    }
}
