/*
 * Lazy-list card that presents relay queue statistics under the tertiary accent colour, with
 * RelayStatsTextContent as its body.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RelayQueueCard(
    private val relayStats: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The state holder is passed on here without being read, and RelayStatsTextContent reads
        // its value.
        SettingsCard(
            title = "Relay Queue",
            accentColor = MaterialTheme.colorScheme.tertiary,
            content = { RelayStatsTextContent(relayStats)() },
        )
    }
}
