/*
 * Click handler that launches a coroutine in the given scope to open the conversation for the
 * contact item's public key.
 */
package com.dralato.app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Opens the conversation with the contact of the clicked item.
 */
class ContactListWithGroupsOpenContactClick(
    private val scope: CoroutineScope,
    private val viewModel: DralatoViewModel,
    private val item: ConversationItem,
) : () -> Unit {
    override fun invoke() {
        val scope = scope
        val viewModel = viewModel
        val item = item
        scope.launch {
            // The cast throws ClassCastException if the item is not a Contact.
            viewModel.openConversation((item as ConversationItem.Contact).contact.publicKey)
        }
    }
}
