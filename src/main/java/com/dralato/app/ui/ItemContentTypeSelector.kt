/*
 * Turns an index into the content type of that list item.
 */
package com.dralato.app.ui

class ItemContentTypeSelector(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(aIndex: Int): Any? = contentType(items[aIndex])
}
