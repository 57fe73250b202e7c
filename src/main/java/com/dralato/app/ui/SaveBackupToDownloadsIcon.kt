/*
 * Save icon tinted onSurface, with the description "Save to Downloads" so an icon-only control
 * still gets a spoken label from accessibility services.
 */
package com.dralato.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SaveAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal val SaveBackupToDownloadsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.SaveAlt,
        contentDescription = "Save to Downloads",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
