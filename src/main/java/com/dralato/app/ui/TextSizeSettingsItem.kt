/*
 * Renders a text-size picker inside a lazy list item: a settings card holding an evenly spaced row
 * of three filter chips for small, medium and large. A chip shows as selected only when
 * currentFontSize equals its value, so any other string leaves none selected. A click first hands
 * the new value to onFontSizeChange and then stores it with userPrefs.setFontSize, so caller state
 * and saved preference get the same string.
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
fun LazyItemScope.TextSizeSettingsItem(
    currentFontSize: String,
    onFontSizeChange: (String) -> Unit,
    userPrefs: UserPreferences
) {
    SettingsCard("Text Size", currentFontSize) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            // Selection is read from the currentFontSize argument, so a chip only appears chosen
            // after the caller passes the new value back in.
            FilterChip(
                selected = currentFontSize == "small",
                onClick = {
                    onFontSizeChange("small")
                    userPrefs.setFontSize("small")
                },
                label = SmallTextSizeChipLabel
            )
            FilterChip(
                selected = currentFontSize == "medium",
                onClick = {
                    onFontSizeChange("medium")
                    userPrefs.setFontSize("medium")
                },
                label = MediumTextSizeChipLabel
            )
            FilterChip(
                selected = currentFontSize == "large",
                onClick = {
                    onFontSizeChange("large")
                    userPrefs.setFontSize("large")
                },
                label = LargeTextSizeChipLabel
            )
        }
    }
}
