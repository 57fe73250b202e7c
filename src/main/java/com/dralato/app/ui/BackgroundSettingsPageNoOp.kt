/*
 * Callback that does nothing, for places that require a () -> Unit value.
 */
package com.dralato.app.ui

internal class BackgroundSettingsPageNoOp : () -> Unit {
    override fun invoke() {}
}
