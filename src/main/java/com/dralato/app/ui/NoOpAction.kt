package com.dralato.app.ui

/**
 * A shared no-argument callback that does nothing when invoked.
 */
object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
