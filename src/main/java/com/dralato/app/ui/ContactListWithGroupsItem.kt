/*
 * Renders one row of a lazy conversation list by index, showing a contact preview card or a group
 * preview card depending on the item's subtype. The index must lie within items, or items[index]
 * throws.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dralato.app.database.GroupEntity
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope

class ContactListWithGroupsItem(
    private val items: List<ConversationItem>,
    private val viewModel: DralatoViewModel,
    private val onGroupClick: (GroupEntity, String?) -> Unit,
    private val scope: CoroutineScope
) : Lambda<Unit>(4) {

    @Composable
    fun invoke(item: LazyItemScope, index: Int) {
        val conversationItem = items[index]
        when (conversationItem) {
            is ConversationItem.Contact -> MessagePreviewCard(
                conversationItem.contact,
                viewModel,
                ContactListWithGroupsOpenContactClick(scope, viewModel, conversationItem)
            )
            is ConversationItem.Group -> GroupChatPreviewCard(
                conversationItem.group,
                viewModel,
                remember(onGroupClick, conversationItem) {
                    // Remembered on onGroupClick and the item, so the group handler is rebuilt
                    // only when either changes, while the contact handler is built anew on each
                    // composition.
                    ContactListWithGroupsOpenGroupClick(onGroupClick, conversationItem)
                }
            )
        }
    }
}
