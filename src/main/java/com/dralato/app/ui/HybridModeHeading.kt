/*
 * Shows the hybrid mode title as bold, primary-colored bodyMedium text, styled the same way as the
 * battery saver heading, as a lazy-list item body.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object HybridModeHeading {

    val content: @Composable LazyItemScope.() -> Unit = {
        Text("Hybrid", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
    }
}
