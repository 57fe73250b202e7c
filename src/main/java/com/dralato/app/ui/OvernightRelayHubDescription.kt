/*
 * Draws the one-paragraph explanation of overnight relay hub as lazy list item content. It uses
 * the body size derived from the font-size setting captured at construction and the body-medium
 * style, with no color override.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class OvernightRelayHubDescription(
    private val currentFontSize: String,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        Text(
            text = "Overnight relay hub automatically enables relay hub mode when your phone is charging during configured hours (e.g., while you sleep at night).",
            // Keep type style, override size
            fontSize = getBodyFontSize(currentFontSize),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
