/*
 * Navigation callback that asks the host for the PRIVACY settings page.
 */
package com.dralato.app.ui

internal class PrivacyNavigationAction(private val onPageChange: (SettingsPage) -> Unit) : () -> Unit {
    override fun invoke() {
        onPageChange(SettingsPage.PRIVACY)
    }
}
