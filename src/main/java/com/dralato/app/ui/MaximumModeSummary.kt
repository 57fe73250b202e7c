/*
 * Renders a one-sentence summary of when Maximum mode holds its locks, as a lazy-list item in
 * bodyMedium style.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val MaximumModeSummary: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Locks held continuously 24/7, regardless of screen state.",
        style = MaterialTheme.typography.bodyMedium)
}
