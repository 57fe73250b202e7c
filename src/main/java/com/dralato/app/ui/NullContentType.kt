/*
 * Private function object that ignores its argument and always returns null.
 */
package com.dralato.app.ui

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
