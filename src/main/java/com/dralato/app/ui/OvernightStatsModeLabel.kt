/*
 * Shows the "Stats" option text, sized by getSmallFontSize from the current font size string.
 */
package com.dralato.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class OvernightStatsModeLabel(private val currentFontSize: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text("Stats", fontSize = getSmallFontSize(currentFontSize))
    }

}
