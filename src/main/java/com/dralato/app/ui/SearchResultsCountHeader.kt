/*
 * Composable header for a lazy list that shows how many search results are displayed, as Showing N
 * of M results.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// "Showing N of M results" text above the result list
internal class SearchResultsCountHeader(
    private val displayedResults: List<DralatoViewModel.SearchResult>,
    private val searchResults: List<DralatoViewModel.SearchResult>
) {
    /**
     * Declared as an extension on LazyItemScope, so it is called inside a lazy list item's scope.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Both counts are plain list sizes; for example, 20 displayed out of 57 found reads
        // Showing 20 of 57 results.
        Text(
            text = "Showing ${displayedResults.size} of ${searchResults.size} results",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(bottom = 8.dp)
        )
    }
}
