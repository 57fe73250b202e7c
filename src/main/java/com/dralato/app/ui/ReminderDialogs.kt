package com.dralato.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Daily reminder to back up the account; snooze asks again tomorrow, disable stops it.
 */
@Composable
fun BackupReminderDialog(
    fontSize: String,
    onSnooze: () -> Unit,
    onDisable: () -> Unit,
    onDismiss: () -> Unit,
    isAppLocked: Boolean
) {
    val bodySize = getBodyFontSize(fontSize)
    SecureAlertDialog(
        isAppLocked,
        onDismissRequest = onDismiss,
        title = { Text("Back up your account") },
        text = {
            Text(
                "Your private key and contacts live only on this phone. If it is lost or reset, " +
                    "they cannot be recovered without a backup. Create one in Settings › Backup & Restore.",
                fontSize = bodySize
            )
        },
        confirmButton = { TextButton(onClick = onSnooze) { Text("Remind me tomorrow", fontSize = bodySize) } },
        dismissButton = { TextButton(onClick = onDisable) { Text("Don't remind me", fontSize = bodySize) } }
    )
}

/**
 * Warns that the message-retention setting is about to delete (or has deleted) older messages.
 */
@Composable
fun RetentionWarningDialog(
    daysRemaining: Long,
    fontSize: String,
    onSnooze: () -> Unit,
    onIgnore: () -> Unit,
    onDismiss: () -> Unit,
    isAppLocked: Boolean
) {
    val bodySize = getBodyFontSize(fontSize)
    val whenText = if (daysRemaining <= 0) {
        "Older messages are now being deleted by your message retention setting."
    } else {
        "Older messages will be deleted by your message retention setting in $daysRemaining " +
            (if (daysRemaining == 1L) "day." else "days.")
    }
    SecureAlertDialog(
        isAppLocked,
        onDismissRequest = onDismiss,
        title = { Text("Messages will be deleted") },
        text = {
            Text(
                "$whenText You can change this in Settings › Privacy › Message Retention.",
                fontSize = bodySize
            )
        },
        confirmButton = { TextButton(onClick = onSnooze) { Text("Remind me later", fontSize = bodySize) } },
        dismissButton = { TextButton(onClick = onIgnore) { Text("Don't warn me again", fontSize = bodySize) } }
    )
}
