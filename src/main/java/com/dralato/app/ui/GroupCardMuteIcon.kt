/*
 * Draws a group card's mute toggle, picking icon, screen-reader text and tint from the muted flag.
 */
package com.dralato.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.dralato.app.database.GroupEntity

class GroupCardMuteIcon(
    private val group: GroupEntity,
    private val avatarColor: Color,
) {
    @Composable
    operator fun invoke() {
        val muteIcon = if (group.muted) Icons.Default.NotificationsOff else Icons.Default.Notifications
        // The description names what a tap will do, not the current state.
        val muteContentDescription = if (group.muted) "Unmute group" else "Mute group"
        val muteTint = if (group.muted) {
            // Muted groups get the surface color at 35 percent opacity so the icon looks dimmed;
            // unmuted ones use the avatar color.
            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f)
        } else {
            avatarColor
        }

        Icon(
            imageVector = muteIcon,
            contentDescription = muteContentDescription,
            tint = muteTint
        )
    }
}
