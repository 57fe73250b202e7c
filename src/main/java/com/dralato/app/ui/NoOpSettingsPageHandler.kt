/*
 * Settings page callback that accepts any page and does nothing.
 */
package com.dralato.app.ui

internal object NoOpSettingsPageHandler : Function1<SettingsPage, Unit> {
    override fun invoke(it: SettingsPage) {
        // No-op
    }
}
