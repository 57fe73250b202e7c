package com.dralato.app.ui

// Maps an item index to the key of the item at that index
class PaymentToggleGameItemKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Index must be within items; the key lambda must return a stable, unique value.
        return key.invoke(items[index])
    }
}
