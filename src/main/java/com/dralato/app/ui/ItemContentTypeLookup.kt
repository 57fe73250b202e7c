/*
 * Maps an index to contentType(items[index]); an index outside the list throws.
 */
package com.dralato.app.ui

private class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
