/*
 * Maps an index to key(items[index]); an out-of-range index throws.
 */
package com.dralato.app.ui

private class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
