package com.dralato.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Asks for confirmation before an SOS alert is sent to the ICE contacts.
@Composable
fun SOSConfirmDialog(
    iceContactCount: Int,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    isAppLocked: Boolean = false
) {
    // isAppLocked is passed through unchanged and defaults to false.
    SecureAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Send SOS Alert?", color = MaterialTheme.colorScheme.error) },
        icon = {
            Icon(Icons.Default.Warning, contentDescription = "SOS Warning", tint = MaterialTheme.colorScheme.error)
        },
        text = {
            Column {
                // The noun is singular only when the count is exactly 1; 0 reads "0 contacts" and
                // 3 reads "3 contacts".
                Text(
                    text = "This will send an emergency alert to $iceContactCount ${if (iceContactCount == 1) "contact" else "contacts"}:",
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(modifier = Modifier.height(12.dp))
                // The errorContainer tint at 0.3 alpha keeps the note box visually tied to the
                // error-coloured title and icon.
                Surface(
                    shape = MaterialTheme.shapes.small,
                    color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.3f)
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(
                            text = "An SOS message with your location will be sent to all your ICE contacts via the mesh network.",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = "Are you sure you want to send this alert?",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium
                )
            }
        },
        confirmButton = {
            Button(
                onClick = onConfirm,
                colors = ButtonDefaults.buttonColors(containerColor = Color.Red)
            ) {
                // The container is fixed Color.Red rather than a theme colour, so this label is
                // pinned to white to stay readable on it.
                Text("Send SOS", color = Color.White)
            }
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss) {
                // Cancel shares onDismiss with onDismissRequest, so the caller cannot tell a
                // Cancel tap from any other dismissal of the dialog.
                Text("Cancel")
            }
        },
        isAppLocked = isAppLocked
    )
}

// Shown once the SOS alert has gone out.
@Composable
fun SOSSentDialog(
    sentCount: Int,
    onDismiss: () -> Unit,
    isAppLocked: Boolean = false
) {
    SecureAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("SOS Alert Sent") },
        icon = {
            Icon(Icons.Default.CheckCircle, contentDescription = "SOS Sent", tint = Color(0xFF4CAF50))
        },
        text = {
            Column {
                // Same plural rule as the confirm dialog: sentCount 1 gives "contact", any other
                // value gives "contacts".
                Text(
                    text = "Your SOS alert has been sent to $sentCount emergency ${if (sentCount == 1) "contact" else "contacts"}.",
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = "The message will appear in your conversation with each contact and will be delivered through the mesh network.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        },
        confirmButton = {
            Button(onClick = onDismiss) {
                // OK calls onDismiss, so closing this dialog by the button or by onDismissRequest
                // looks the same to the caller.
                Text("OK")
            }
        },
        isAppLocked = isAppLocked
    )
}
