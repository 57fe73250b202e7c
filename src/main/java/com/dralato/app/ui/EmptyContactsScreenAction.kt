/*
 * Shared no-op callback: invoking it does nothing, and as an object it is one stable instance.
 */
package com.dralato.app.ui

internal object EmptyContactsScreenAction : () -> Unit {
    override fun invoke() = Unit
}
