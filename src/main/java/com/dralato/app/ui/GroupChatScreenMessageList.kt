/*
 * Supplies the body of a lazy list, emitting one group message bubble per entry of
 * filteredMessages in list order. Each bubble gets the message, the one after it, the user's
 * public key, the current target id and time, and a delete callback routed to the view model.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import com.dralato.app.database.GroupMessageEntity

/**
 * fontSize and isAppLocked are fixed at construction, while the target id and current time are
 * State holders read inside each item.
 */
internal class GroupChatScreenMessageList(
    private val filteredMessages: List<GroupMessageEntity>,
    private val viewModel: DralatoViewModel,
    private val onNavigateToContacts: () -> Unit,
    private val fontSize: String,
    private val isAppLocked: Boolean,
    private val targetMessageIdDelegate: State<String?>,
    private val currentTimeDelegate: State<Long>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // A null key makes the lazy list track items by position, and every item has the same null
        // content type.
        lazyColumn.items(
            filteredMessages.size,
            key = null,
            contentType = { null },
        ) { i ->
            // The following message lets the bubble decide how to group with it; the last message
            // has no next message and is passed null.
            val nextMessage = filteredMessages.getOrNull(i + 1)
            // The delete callback forwards the message id to viewModel.deleteGroupMessage; the
            // public key is fetched from the view model for each item.
            GroupMessageBubble(
                filteredMessages[i],
                viewModel.getMyPublicKey(),
                onNavigateToContacts,
                viewModel,
                targetMessageIdDelegate.value,
                currentTimeDelegate.value,
                fontSize,
                { messageId: String -> viewModel.deleteGroupMessage(messageId) },
                isAppLocked,
                nextMessage,
            )
        }
    }
}
