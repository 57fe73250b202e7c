package com.dralato.app.ui

/**
 * Maps a list index to the key of the item at that index.
 */
class ContactListWithGroupsItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Index must be within items; the key function gets the raw item.
        return key(items[index])
    }
}
