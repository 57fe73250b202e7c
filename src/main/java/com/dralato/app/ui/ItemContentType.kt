/*
 * Adapts an item-based content-type function to the grid's index-based form by looking up
 * items[index] first.
 */
package com.dralato.app.ui

class ItemContentType(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
