/*
 * Provides the warning icon for the SOS enable dialog, tinted with the theme's error color rather
 * than primary.
 */
package com.dralato.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable

/**
 * The icon carries no content description.
 */
@JvmField
@Stable
val enableSosDialogIcon: @Composable () -> Unit =
    {
        Icon(imageVector = Icons.Default.Warning, contentDescription = null, tint = MaterialTheme.colorScheme.error)
    }
