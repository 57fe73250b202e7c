package com.dralato.app.ui

/**
 * Maps a list index to the content type of the item at that index.
 */
class ContactListWithGroupsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Index must be within items; the content-type function gets the raw item.
        return contentType(items[index])
    }
}
