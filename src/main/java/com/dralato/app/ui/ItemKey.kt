/*
 * Maps a grid index to its item's key by looking up items[index].
 */
package com.dralato.app.ui

class ItemKey(
    private val key: Function1<Any, Any>,
    private val items: List<Any>
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
