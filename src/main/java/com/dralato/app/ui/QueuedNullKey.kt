/*
 * Function that ignores its argument and always returns null.
 */
package com.dralato.app.ui

internal object QueuedNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
