/*
 * Lazy-list settings card that shows a network performance radar chart.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.dralato.app.relay.RelayStats

internal class NetworkRadarItem(
    private val currentFontSize: String,
    private val viewModel: DralatoViewModel,
    private val relayStats: State<RelayStats>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Reading relayStats.value inside composition subscribes to that State, so the chart
        // recomposes when it changes; transmission stats and peer count are fetched from the view
        // model on each composition.
        SettingsCard("Network Performance", currentFontSize) {
            NetworkRadarChart(
                relayStats.value,
                viewModel.getTransmissionStats(),
                viewModel.getActivePeerCount(),
                currentFontSize
            )
        }
    }
}
