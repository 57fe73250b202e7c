/*
 * Composable header for the expired-messages section, drawn within a lazy item scope; it shows a
 * spacer, then a bold, widely spaced label tinted with the theme's error color that reports how
 * many messages the list holds.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralato.app.database.OutboxEntity

internal class ExpiredSectionHeader(
    private val messages: List<OutboxEntity>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Adds 8dp of vertical space before the label.
        Spacer(Modifier.height(8.dp))
        // The count is messages.size, so an empty list shows 0; the error color is drawn at 70%
        // alpha to soften it.
        Text(
            "LOST IN THE VOID — ${messages.size}",
            modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
            color = MaterialTheme.colorScheme.error.copy(alpha = 0.7f),
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.5.sp,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
