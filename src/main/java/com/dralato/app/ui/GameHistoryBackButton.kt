/*
 * Draws a back-arrow icon button that mirrors in right-to-left layouts and calls onBack when
 * tapped.
 */
package com.dralato.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun GameHistoryBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // Accessibility services read the Back description aloud for the icon.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
}
