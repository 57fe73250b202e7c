package com.dralato.app.ui

/**
 * A shared Boolean callback that ignores its argument and does nothing.
 */
object NoOpBooleanAction : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = Unit
}
