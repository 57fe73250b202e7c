/*
 * Supplies a warning icon, tinted with the theme's error color, as a parameterless composable for
 * icon slots.
 */
package com.dralato.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal object DisableAppLockWarningIcon {
    val content: @Composable () -> Unit = {
            Icon(
                Icons.Default.Warning,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.error
            )
        }
}
