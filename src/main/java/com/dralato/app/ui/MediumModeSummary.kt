/*
 * Renders a one-sentence summary of when Medium mode holds or releases its locks, as a lazy-list
 * item in bodyMedium style.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val MediumModeSummary: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Locks held continuously when screen is OFF, released when screen is ON.",
        style = MaterialTheme.typography.bodyMedium)
}
