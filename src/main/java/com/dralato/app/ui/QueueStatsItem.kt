/*
 * Shows a "Queue Stats" menu card as a lazy list item, and tapping the card runs the
 * database-debug callback.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class QueueStatsItem(
    private val currentFontSize: String,
    private val onShowDatabaseDebug: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        MenuCard("Queue Stats", currentFontSize, onClick = onShowDatabaseDebug)
    }
}
