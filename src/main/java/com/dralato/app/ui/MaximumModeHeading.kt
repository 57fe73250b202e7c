/*
 * Renders the "Maximum" label as a lazy-list item, bold and in the theme's primary colour.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * The color and fontWeight arguments override those fields of bodyMedium; its size and other
 * fields still apply.
 */
internal val MaximumModeHeading: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Maximum",
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.bodyMedium)
}
