/*
 * Shows the battery saver mode title as bold text in the theme's primary color at bodyMedium size,
 * shaped for use as a lazy-list item body.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object BatterySaverModeHeading {

    val content: @Composable LazyItemScope.() -> Unit = {
        Text("Battery Saver", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
    }
}
