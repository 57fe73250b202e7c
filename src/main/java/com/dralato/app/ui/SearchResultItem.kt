/*
 * Draws one row of a search results list by index and picks a contact card or a group card by
 * result kind. Each card's tap first records a search-result-opened stat. A contact tap then opens
 * that conversation at the message, and a group tap hands the group and message id to the caller's
 * handler.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberCoroutineScope
import com.dralato.app.database.GroupEntity
import com.dralato.app.util.StatKey
import kotlinx.coroutines.launch

class SearchResultItem(
    private val items: List<Any>,
    private val viewModel: DralatoViewModel,
    private val currentTime: State<Long>,
    private val onGroupClick: (GroupEntity, String) -> Unit,
) : @Composable ((LazyItemScope, Int) -> Unit) {
    @Composable
    override fun invoke(aLazyItemScope: LazyItemScope, aIndex: Int) {
        // The cast throws if the item at this index is not a SearchResult, so this renderer must
        // only be used for such rows.
        val result = items[aIndex] as DralatoViewModel.SearchResult
        // The scope is remembered across recompositions so the contact click can launch
        // openConversation in a coroutine outside composition.
        val coroutineScope = rememberCoroutineScope()
        when (result) {
            is DralatoViewModel.SearchResult.ContactMessage -> {
                SearchResultCard(
                    message = result.message,
                    contact = result.contact,
                    onClick = {
                        viewModel.statsManager.increment(StatKey.SEARCH_RESULTS_OPENED)
                        coroutineScope.launch {
                            viewModel.openConversation(result.contact.publicKey, result.message.messageId)
                        }
                    },
                    currentTimeMillis = currentTime.value,
                )
            }
            is DralatoViewModel.SearchResult.GroupMessage -> {
                GroupSearchResultCard(
                    message = result.message,
                    group = result.group,
                    viewModel = viewModel,
                    onClick = {
                        viewModel.statsManager.increment(StatKey.SEARCH_RESULTS_OPENED)
                        onGroupClick(result.group, result.message.messageId)
                    },
                    currentTimeMillis = currentTime.value,
                )
            }
            else -> {}
        }
    }
}
