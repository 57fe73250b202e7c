/*
 * Content-type function that returns null for every item it receives.
 */
package com.dralato.app.ui

object NullContentTypeLambda : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
