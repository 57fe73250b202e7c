/*
 * Renders a bold "Technical Background" heading as a lazy-list item in bodyMedium style.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Unlike the mode headings it passes no color, so Text falls back to its default colour.
 */
internal val TechnicalBackgroundHeading: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Technical Background",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.bodyMedium)
}
