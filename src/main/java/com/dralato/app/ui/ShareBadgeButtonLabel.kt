/*
 * Supplies the "Share" label as a RowScope composable, the shape Material 3 button content slots
 * accept.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Lambda composable for SettingsScreen.kt
 */
internal object ShareBadgeButtonLabel {
    val content: @Composable RowScope.() -> Unit = {
        Text("Share")
                }
}
