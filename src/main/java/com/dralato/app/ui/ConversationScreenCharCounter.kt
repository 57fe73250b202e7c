/*
 * Shows the typed character count against the limit as bold small text. Both numbers are fixed
 * when the object is built, so a changed count needs a new instance.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Lambda

internal class ConversationScreenCharCounter(
    private val currentChars: Int,
    private val maxChars: Int
) : Lambda<Unit>(2) {

    @Composable
    fun invoke() {
        Text(
            "$currentChars / $maxChars characters",
            Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            color = if (currentChars > maxChars) {
                // The error colour appears only when the count is strictly over the limit: with
                // maxChars 500, a count of 500 keeps the normal colour and 501 switches to error.
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onTertiaryContainer
            },
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
