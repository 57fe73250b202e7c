/*
 * Draws the filled close icon for clearing a settings search, labelled "Clear" for accessibility
 * services.
 */
package com.dralato.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * It takes no receiver, so it fits any plain composable slot.
 */
internal val SettingsSearchClearIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, contentDescription="Clear")
}
