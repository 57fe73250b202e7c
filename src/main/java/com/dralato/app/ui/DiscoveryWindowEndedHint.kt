/*
 * Hint telling the user to close and return for a new scan, drawn in onSurface at 70% alpha.
 */
package com.dralato.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val DiscoveryWindowEndedHint: @Composable () -> Unit = {
  Text(
      text = "Close and come back to start a new scan.",
      color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
      style = MaterialTheme.typography.bodyMedium,
  )
}
