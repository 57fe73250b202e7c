/*
 * Takes the tips flag value and discards it, changing no state.
 */
package com.dralato.app.ui

/** No-op callback. */
internal object DralatoAppNoOpOnTipsEnabledChange : (Boolean) -> Unit {
    override fun invoke(value: Boolean) { /* no-op */ }
}
