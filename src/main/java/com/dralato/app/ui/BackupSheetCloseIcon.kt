/*
 * Close icon tinted onSurface, with the description "Close" so accessibility services can name it
 * when it appears without a text label.
 */
package com.dralato.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal val BackupSheetCloseIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Close",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
