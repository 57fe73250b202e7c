/*
 * Renders a full-width button that calls the supplied load-more callback when tapped. Its label
 * shows how many search results lie beyond the display limit.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class LoadMoreItem(
    private val onLoadMore: () -> Unit,
    private val searchResults: List<DralatoViewModel.SearchResult>,
    private val displayLimit: Int
) : @Composable ((LazyItemScope) -> Unit) {
    @Composable
    override fun invoke(aLazyItemScope: LazyItemScope) {
        Button(
            onClick = onLoadMore,
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        ) {
            // The remaining count is the total results minus the limit; for example, 45 results
            // with a limit of 20 shows 25 remaining.
            Text("Load More (${searchResults.size - displayLimit} remaining)")
        }
    }
}
