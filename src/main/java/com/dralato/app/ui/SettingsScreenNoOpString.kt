/*
 * String callback whose invoke discards its argument and has no effect.
 */
package com.dralato.app.ui

internal object SettingsScreenNoOpString : (String) -> Unit {
    override fun invoke(it: String) {}
}
