package com.dralato.app.ui

// Maps an item index to the key of the item at that index
class SelectOnlyGameItemKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Index must be within items; the key lambda must return a stable, unique value.
     */
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
