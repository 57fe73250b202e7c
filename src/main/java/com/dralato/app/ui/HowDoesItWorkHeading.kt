/*
 * Draws the bold 'How does it work?' heading as lazy list item content. It is sized by
 * getBodyFontSize from the setting fixed at construction, and the body-medium style supplies every
 * other text attribute.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

class HowDoesItWorkHeading(
    private val currentFontSize: String,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        Text(
            text = "How does it work?",
            // Keep type style, override size
            fontSize = getBodyFontSize(currentFontSize),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
