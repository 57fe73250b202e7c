/*
 * Shows a group card's unread count as small row text, read from shared state so it updates with
 * it.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class GroupCardBadgeContent(
    private val unreadCount: MutableState<Int>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Above 99 it shows "99+": 150 gives "99+", 99 gives "99".
        Text(
            text = if (unreadCount.value > 99) "99+" else "${unreadCount.value}",
            style = MaterialTheme.typography.labelSmall
        )
    }
}
