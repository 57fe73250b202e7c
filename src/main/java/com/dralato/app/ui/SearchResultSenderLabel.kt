/*
 * Composable label naming a search result's direction: Sent for outgoing messages and Received
 * otherwise, in the theme's primary color.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dralato.app.database.MessageDirection
import com.dralato.app.database.MessageEntity

// "Sent" or "Received" label for a search result
internal class SearchResultSenderLabel(
    private val message: MessageEntity
) {
    @Composable
    operator fun invoke() {
        // Any direction other than SENT shows Received.
        val senderName = if (message.direction == MessageDirection.SENT) "Sent" else "Received"
        // Small semibold text with slight padding, so it sits as a compact tag beside the result.
        Text(
            text = senderName,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp)
        )
    }
}
