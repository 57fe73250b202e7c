/*
 * Turns an index into the key computed for that list item.
 */
package com.dralato.app.ui

class ItemKeySelector(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(aIndex: Int): Any? = key(items[aIndex])
}
