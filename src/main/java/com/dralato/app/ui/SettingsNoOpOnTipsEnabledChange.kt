/*
 * Tips-enabled change handler that ignores the new value and does nothing.
 */
package com.dralato.app.ui

internal object SettingsNoOpOnTipsEnabledChange : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {}
}
