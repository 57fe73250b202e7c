/*
 * Takes the font size string and discards it, with no effect.
 */
package com.dralato.app.ui

/** No-op callback. */
internal object DralatoAppNoOpOnFontSizeChange : (String) -> Unit {
    override fun invoke(it: String) { /* no-op */ }
}
