/*
 * Share icon tinted onSurface; its content description "Share" gives an icon-only control a spoken
 * label for accessibility services.
 */
package com.dralato.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal val BackupSheetShareIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Share,
        contentDescription = "Share",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
