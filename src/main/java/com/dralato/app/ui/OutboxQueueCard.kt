/*
 * Lazy-list card that shows outbox statistics under the primary accent colour.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class OutboxQueueCard(
    private val outboxStats: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The content slot builds a new content object and invokes it at once on each composition;
        // that object only wraps the shared state.
        SettingsCard(
            title = "Outbox Queue",
            accentColor = MaterialTheme.colorScheme.primary,
            content = { OutboxStatsTextContent(outboxStats)() },
        )
    }
}
