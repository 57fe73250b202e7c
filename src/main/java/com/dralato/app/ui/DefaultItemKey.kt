/*
 * Key selector that returns null for every item, so it supplies no key.
 */
package com.dralato.app.ui

internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
