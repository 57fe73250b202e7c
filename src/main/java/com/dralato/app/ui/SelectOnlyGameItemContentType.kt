package com.dralato.app.ui

// Maps an item index to the content type of the item at that index
class SelectOnlyGameItemContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Index must be within items; the returned type decides which slots can be reused.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
