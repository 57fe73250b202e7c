package com.dralato.app.ui

/**
 * Accepts a Boolean callback and never calls it, so nothing happens.
 */
object IgnoreCallbackAction : ((Boolean) -> Unit) -> Unit {
    override fun invoke(callback: (Boolean) -> Unit) = Unit
}
