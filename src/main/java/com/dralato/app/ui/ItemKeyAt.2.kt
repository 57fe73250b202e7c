package com.dralato.app.ui

/**
 * Maps a list index to its item's key; index must be within the list.
 */
internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
