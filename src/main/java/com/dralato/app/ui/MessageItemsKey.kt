/*
 * Turns a key function of index and item into an index-only one by looking up items[i], so an
 * out-of-range index throws.
 */
package com.dralato.app.ui

import kotlin.jvm.internal.Lambda

class MessageItemsKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Lambda<Any>(1), (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key.invoke(i, items[i])
    }
}
