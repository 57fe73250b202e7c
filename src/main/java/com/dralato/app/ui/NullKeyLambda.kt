/*
 * Key function that returns null for every item passed in.
 */
package com.dralato.app.ui

object NullKeyLambda : (Any) -> Any? {
    override fun invoke(p1: Any): Any? = null
}
