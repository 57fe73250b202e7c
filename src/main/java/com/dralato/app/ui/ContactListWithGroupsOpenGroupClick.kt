package com.dralato.app.ui

import com.dralato.app.database.GroupEntity

/**
 * Forwards a click on a group item to the group click handler.
 */
class ContactListWithGroupsOpenGroupClick(
    private val onGroupClick: (GroupEntity, String?) -> Unit,
    private val item: ConversationItem,
) : () -> Unit {
    override fun invoke() {
        // The cast throws for a non-group item; null is passed as the second argument.
        onGroupClick((item as ConversationItem.Group).group, null)
    }
}
