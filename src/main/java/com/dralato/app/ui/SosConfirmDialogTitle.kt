/*
 * Renders the bold heading "Send SOS Alert?" and adds no padding or layout of its own.
 */
package com.dralato.app.ui

import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight

@androidx.compose.runtime.Composable
internal fun SosConfirmDialogTitle() {
    Text("Send SOS Alert?", fontWeight = FontWeight.Bold)
}
