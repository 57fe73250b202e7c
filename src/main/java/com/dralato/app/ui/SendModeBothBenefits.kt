/*
 * Renders the fixed benefits list for the combined direct-and-mesh send mode as a single Text in
 * the theme's medium body style.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SendModeBothBenefits {
    @Composable
    fun invoke(item: LazyItemScope) {
        // The bullets are newline-separated inside one string, so they wrap and style as one
        // block.
        return Text(
            text = "Benefits:\n• Best delivery guarantee\n• Fast when recipient is nearby\n• Mesh backup if direct fails\n• Standard E2E encryption privacy",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
