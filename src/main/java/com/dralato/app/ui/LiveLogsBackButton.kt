/*
 * Icon button that shows LiveLogsBackIcon and calls onBack when tapped.
 */
package com.dralato.app.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
fun LiveLogsBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        com.dralato.app.ui.LiveLogsBackIcon()
    }
}
