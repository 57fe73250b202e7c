/*
 * Text-only label reading Extend +5m in labelMedium type, suited to a small Row-scoped button
 * content slot.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ExtendDiscoveryButtonLabel: @Composable RowScope.() -> Unit = {
  Text(text = "Extend +5m", style = MaterialTheme.typography.labelMedium)
}
