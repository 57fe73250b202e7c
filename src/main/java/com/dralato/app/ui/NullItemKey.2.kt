package com.dralato.app.ui

// Default content type for lazy list items: none.
object NullItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(aItem: Any?): Any? = null
}
