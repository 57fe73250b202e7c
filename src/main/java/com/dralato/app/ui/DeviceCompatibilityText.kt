/*
 * Draws the Device Compatibility label inside a Row, its size taken from getBodyFontSize for the
 * chosen font size string over bodyMedium styling.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.DeviceCompatibilityText(
    currentFontSize: String
) {
    Text(
        "Device Compatibility",
        fontSize = getBodyFontSize(currentFontSize),
        style = MaterialTheme.typography.bodyMedium
    )
}
