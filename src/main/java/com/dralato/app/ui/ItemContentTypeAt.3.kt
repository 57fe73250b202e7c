package com.dralato.app.ui

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Content type for the item at an index; the index must be inside items.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
