/*
 * Draws the bold 'Display Modes' heading as lazy list item content. Its size comes from
 * getBodyFontSize applied to the font-size setting captured at construction, while the body-medium
 * style supplies the other text attributes.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

class DisplayModesHeading(
    private val currentFontSize: String,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        Text(
            text = "Display Modes",
            // Keep type style, override size
            fontSize = getBodyFontSize(currentFontSize),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
