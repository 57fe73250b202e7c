/*
 * Confirmation text for an added contact, drawn in onSurface at 80% alpha so it reads quieter than
 * full-strength text.
 */
package com.dralato.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ContactAddedMessage: @Composable () -> Unit = {
  Text(
      text = "Contact added successfully!",
      color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
      style = MaterialTheme.typography.bodyMedium,
  )
}
