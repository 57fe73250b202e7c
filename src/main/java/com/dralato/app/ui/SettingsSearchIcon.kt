/*
 * Supplies a search icon composable. Its null contentDescription marks the icon as decorative, so
 * accessibility services skip it.
 */
package com.dralato.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object SettingsSearchIcon {

    val content: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Search, contentDescription = null)
    }
}
