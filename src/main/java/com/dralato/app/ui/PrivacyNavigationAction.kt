package com.dralato.app.ui

/**
 * Navigates to the privacy settings page through the supplied page-change callback.
 */
private class PrivacyNavigationAction(private val onPageChange: (SettingsPage) -> Unit) : () -> Unit {
    override fun invoke() {
        onPageChange(SettingsPage.PRIVACY)
    }
}
