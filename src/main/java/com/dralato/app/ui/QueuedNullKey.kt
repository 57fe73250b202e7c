package com.dralato.app.ui

/**
 * Content type for every row is null, so all rows share one type.
 */
private object QueuedNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
