/*
 * Renders the bold heading "SOS Alert Sent" and adds no padding or layout of its own.
 */
package com.dralato.app.ui

import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight

@androidx.compose.runtime.Composable
internal fun SosSentDialogTitle() {
    Text("SOS Alert Sent", fontWeight = FontWeight.Bold)
}
