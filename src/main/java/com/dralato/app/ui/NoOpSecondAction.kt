package com.dralato.app.ui

/**
 * A second shared no-argument callback that does nothing when invoked.
 */
object NoOpSecondAction : () -> Unit {
    override fun invoke() = Unit
}
