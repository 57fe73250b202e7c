/*
 * Composable badge text showing an unread count read from state, capped visually at 99+.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Badge indicator text showing unread message count
internal class UnreadBadgeContent(
    private val unreadCount: State<Int>
) {
    @Composable
    operator fun invoke() {
        // Reading the state here makes this text recompose whenever the count changes.
        val count = unreadCount.value
        // Counts above 99 show 99+, so 100 becomes 99+ while 99 shows as 99; zero or negative
        // counts print as they are.
        val display = if (count > 99) "99+" else count.toString()
        Text(
            text = display,
            color = MaterialTheme.colorScheme.onError,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
        )
    }
}
