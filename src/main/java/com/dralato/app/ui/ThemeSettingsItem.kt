/*
 * Renders a theme picker as a settings card whose evenly spaced row holds three filter chips for
 * light, dark and system mode. Each chip is selected when currentThemeMode equals its value, while
 * currentFontSize goes to the card and the label helpers, not to selection. The system chip's
 * click passes the value to onThemeChange and then saves it with userPrefs.setThemeMode. The light
 * and dark click handlers come from helper calls, and only the dark one is given viewModel.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dralato.app.util.UserPreferences

@Composable
fun LazyItemScope.ThemeSettingsItem(
    currentFontSize: String,
    currentThemeMode: String,
    onThemeChange: (String) -> Unit,
    userPrefs: UserPreferences,
    viewModel: DralatoViewModel
) {
    SettingsCard("Theme", currentFontSize) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            // The light label helper is called with the size, and its result is invoked right away
            // inside the chip's label slot.
            FilterChip(
                selected = currentThemeMode == "light",
                onClick = UiSettingsLightThemeClick(onThemeChange, userPrefs),
                label = { UiSettingsLightLabel(currentFontSize)() }
            )
            // Only the dark choice records the dark-mode stat for its achievement.
            FilterChip(
                selected = currentThemeMode == "dark",
                onClick = UiSettingsDarkThemeClick(onThemeChange, userPrefs, viewModel),
                label = { Text("Dark", fontSize = getSmallFontSize(currentFontSize)) }
            )
            FilterChip(
                selected = currentThemeMode == "system",
                onClick = {
                    onThemeChange("system")
                    userPrefs.setThemeMode("system")
                },
                label = { Text("System", fontSize = getSmallFontSize(currentFontSize)) }
            )
        }
    }
}
