/*
 * Light theme click handler that tells the caller, then saves "light" to user preferences. Unlike
 * the dark handler, it reports nothing to the stats manager.
 */
package com.dralato.app.ui

import com.dralato.app.util.UserPreferences

class UiSettingsLightThemeClick(
    private val onThemeChange: (String) -> Unit,
    private val userPrefs: UserPreferences
) : () -> Unit {
    override fun invoke() {
        onThemeChange("light")
        userPrefs.setThemeMode("light")
    }
}
