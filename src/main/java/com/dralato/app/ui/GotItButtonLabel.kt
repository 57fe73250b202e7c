/*
 * Renders the 'Got it' label as button row content, at the size getBodyFontSize returns for the
 * font-size setting stored at construction.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class GotItButtonLabel(
    private val currentFontSize: String,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(
            "Got it",
            fontSize = getBodyFontSize(currentFontSize),
        )
    }
}
