/*
 * Renders the heading that labels the combined send mode as the default choice.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object SendModeBothHeading {
    @Composable
    fun invoke(item: LazyItemScope) {
        // Primary color and bold weight are set on top of bodyMedium, so the heading keeps body
        // size but stands out from the plain summary and benefits texts.
        return Text(
            text = "Both (Default)",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
