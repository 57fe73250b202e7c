package com.dralato.app.ui

import com.dralato.app.database.MessageEntity
import kotlin.jvm.internal.Lambda

// Maps a list position to the key produced by the indexed key function.
class ConversationScreenItemsIndexedKey(
    private val key: (Int, MessageEntity) -> Any,
    private val items: List<MessageEntity>
) : Lambda<Any>(1), (Int) -> Any {

    /**
     * Index must be valid for items; the key function receives both the position and the message.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
