package com.dralato.app.ui

import com.dralato.app.database.ContactEntity
import com.dralato.app.database.GroupEntity
import org.junit.Assert.assertEquals
import org.junit.Test

class ConversationItemOrderTest {

    @Test
    fun conversationsSortNewestFirst() {
        val old = ConversationItem.Contact(ContactEntity("A", "Ann", "s", 1L, 1L), 100L)
        val mid = ConversationItem.Group(GroupEntity("G", "Hikers", "p", 1L, creatorPublicKey = "A"), 200L)
        val new = ConversationItem.Contact(ContactEntity("B", "Ben", "s", 1L, 1L), 300L)
        assertEquals(listOf(new, mid, old), listOf(old, new, mid).sortedWith(ConversationItemTimestampComparator()))
    }
}
