package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Runs a message search for the given query and stores the results.
 */
class ContactListForMessagingSearch(
    private val viewModel: DralatoViewModel,
    private val query: String,
    private val searchResults: MutableState<List<DralatoViewModel.SearchResult>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The query is fixed when this object is built, so later edits need a new instance.
        val query = query
        // The results replace the previous list whole; if the search throws, the earlier results
        // stay in place.
        val results = viewModel.searchMessages(query)
        searchResults.value = results
    }
}
