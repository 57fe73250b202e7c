package com.dralato.app.ui

// Gives no value for any list item.
internal object NullItemKey : (Any?) -> Any? {
    /**
     * Always null, so items get no key of their own.
     */
    override fun invoke(item: Any?): Any? = null
}
