/*
 * Label text for a "Got it" action, sized by getBodyFontSize; the RowScope receiver matches the
 * content slot of Material buttons.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.BackgroundSettingsPageGotItButton(currentFontSize: String) {
    Text(
        "Got it",
        fontSize = getBodyFontSize(currentFontSize),
    )
}
