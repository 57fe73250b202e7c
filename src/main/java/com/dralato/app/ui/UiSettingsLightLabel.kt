/*
 * Composable label that shows the fixed text "Light", sized by getSmallFontSize from the font size
 * setting captured at construction.
 */
package com.dralato.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class UiSettingsLightLabel(
    private val currentFontSize: String
) {
    @Composable
    operator fun invoke() {
        Text(
            "Light",
            fontSize = getSmallFontSize(currentFontSize)
        )
    }
}
