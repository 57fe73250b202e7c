/*
 * Boolean toggle callback that ignores the value and changes nothing.
 */
package com.dralato.app.ui

internal object NoOpToggleHandler : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {}
}
