package com.dralato.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

/**
 * Both the Okay button and a dismiss request call onDismiss, so the caller closes the dialog the
 * same way in either case. isAppLocked defaults to false.
 */
@Composable
fun GreenStatusDialog(
    onDismiss: () -> Unit,
    isAppLocked: Boolean = false,
) {
    // isAppLocked is passed by position, so it binds to the first parameter of SecureAlertDialog.
    SecureAlertDialog(
        isAppLocked,
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onDismiss,
            ) {
                Text("Okay")
            }
        },
        icon = {
            Icon(
                imageVector = Icons.Default.Circle,
                contentDescription = null,
            )
        },
        title =
            {
                Text(
                    text = "Your Dralato is green!",
                    modifier = Modifier.semantics { heading() },
                )
            },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                // The Column stacks both paragraphs at full width, in the order written.
                Text(
                    "Awesome — Dralato is behaving exactly how it should. Every step in the chain is green: battery optimization is permitted, auto-start is allowed, and real-time alerts are enabled.",
                )
                Text("Dralato is built with an open-source defense-in-depth philosophy — transparent about limitations, strong encryption where possible, with future protections on the roadmap. You are all set.")
            }
        },
    )
}
