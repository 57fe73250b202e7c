/*
 * Shows the stuck-messages string as 11 sp monospaced body text inside AttentionNeededCard.
 */
package com.dralato.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

internal class StuckMessagesTextContent(
    private val stuckMessages: MutableState<String>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Uses the same size, font and style as the other stats texts, so every card renders its
        // contents the same way.
        Text(
            text = stuckMessages.value,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
