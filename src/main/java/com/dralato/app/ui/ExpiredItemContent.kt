/*
 * Composable item renderer that draws an ExpiredMessageCard for the entity at the given index,
 * passing along the view model the card uses for its actions.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dralato.app.database.OutboxEntity

internal class ExpiredItemContent(
    private val items: List<OutboxEntity>,
    private val viewModel: DralatoViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        ExpiredMessageCard(items[index], viewModel)
    }
}
