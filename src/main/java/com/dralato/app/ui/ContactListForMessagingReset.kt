package com.dralato.app.ui

import androidx.compose.runtime.MutableState

/**
 * Clears the search query and results and resets the display limit.
 */
class ContactListForMessagingReset(
    private val searchQuery: androidx.compose.runtime.MutableState<String>,
    private val searchResults: androidx.compose.runtime.MutableState<List<DralatoViewModel.SearchResult>>,
    private val displayLimit: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // Query and results are cleared together so no results remain for an empty query.
        searchQuery.value = ""
        searchResults.value = emptyList()
        // 20 is the starting display limit that a reset returns to.
        displayLimit.value = 20
    }
}
