/*
 * Shows the metrics summary card as a list item, and reads metricsState on each composition, so
 * setting a value recomposes the item and setting null removes the card again.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dralato.app.network.ViolationMetrics

internal class MetricsSummaryItem(
    private val metricsState: MutableState<ViolationMetrics?>
) {
    @Composable
    fun LazyItemScope.invoke() {
        // The card stays hidden until metrics are available.
        val metrics = metricsState.value
        if (metrics != null) {
            MetricsSummaryCard(metrics)
        }
    }
}
