package com.dralato.app.ui

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Key for the item at an index; the index must be inside items.
     */
    override operator fun invoke(index: Int): Any? = key(items[index])
}
