/*
 * Returns null for any item, so every grid cell shares one content type.
 */
package com.dralato.app.ui

object DefaultContentType : Function1<Any?, Nothing?> {

    override fun invoke(item: Any?): Nothing? = null
}
