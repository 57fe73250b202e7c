/*
 * Draws a notification icon that reflects a contact's mute flag, with a matching accessibility
 * label and tint.
 */
package com.dralato.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.dralato.app.database.ContactEntity

@Composable
internal fun ContactMuteIcon(
    contact: ContactEntity,
    avatarColor: Color,
) {
    val icon = if (contact.muted) Icons.Default.NotificationsOff else Icons.Default.Notifications
    // The label names the action a tap would take, so it reads as the opposite of the current
    // state.
    val label = if (contact.muted) "Unmute contact" else "Mute contact"
    val tint =
        if (contact.muted) {
            // Muted contacts get the theme's onSurface color faded to 35% opacity instead of the
            // avatar color.
            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f)
        } else {
            avatarColor
        }
    Icon(
        imageVector = icon,
        contentDescription = label,
        tint = tint,
    )
}
