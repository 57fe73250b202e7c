/*
 * Renders the fixed text "Send SOS". Because its receiver is RowScope, it can only be called
 * inside row content.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text

@androidx.compose.runtime.Composable
internal fun RowScope.SosSendButtonLabel() {
    Text("Send SOS")
}
