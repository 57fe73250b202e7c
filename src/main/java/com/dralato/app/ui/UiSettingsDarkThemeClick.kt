/*
 * Dark theme click handler that tells the caller first, saves "dark" to user preferences, then
 * reports dark mode to the view model's stats manager.
 */
package com.dralato.app.ui

import com.dralato.app.util.UserPreferences

class UiSettingsDarkThemeClick(
    private val onThemeChange: (String) -> Unit,
    private val userPrefs: UserPreferences,
    private val viewModel: DralatoViewModel
) : () -> Unit {
    override fun invoke() {
        onThemeChange("dark")
        userPrefs.setThemeMode("dark")
        viewModel.statsManager.onDarkModeEnabled()
    }
}
