/*
 * Draws the bold 'What is Overnight Relay Hub?' heading for a lazy list item. The size from
 * getBodyFontSize replaces the body-medium style's size, so it matches the body texts that use the
 * same call.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

class WhatIsOvernightRelayHubHeading(
    private val currentFontSize: String,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        Text(
            text = "What is Overnight Relay Hub?",
            // Keep type style, override size
            fontSize = getBodyFontSize(currentFontSize),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
