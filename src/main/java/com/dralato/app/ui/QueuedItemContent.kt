/*
 * Composable item renderer that draws an OutboxMessageCard for the queued entity at the given
 * index, passing along the view model for its actions.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dralato.app.database.OutboxEntity

internal class QueuedItemContent(
    private val items: List<OutboxEntity>,
    private val viewModel: DralatoViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        OutboxMessageCard(items[index], viewModel)
    }
}
