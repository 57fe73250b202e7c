/*
 * Shows the "Radar" option text, sized by getSmallFontSize from the current font size string.
 */
package com.dralato.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class OvernightRadarModeLabel(private val currentFontSize: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text("Radar", fontSize = getSmallFontSize(currentFontSize))
    }

}
