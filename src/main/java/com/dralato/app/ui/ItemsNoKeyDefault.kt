/*
 * Default key function that ignores its item and always returns null.
 */
package com.dralato.app.ui

private object ItemsNoKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
