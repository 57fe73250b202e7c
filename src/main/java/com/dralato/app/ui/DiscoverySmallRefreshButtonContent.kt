/*
 * Compact counterpart of the Refresh Now content: a 16dp icon, a 4dp gap and a bodySmall Refresh
 * label, all laid out in one row.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val DiscoverySmallRefreshButtonContent: @Composable RowScope.() -> Unit = {
  Icon(imageVector = Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(16.dp))
  Spacer(Modifier.width(4.dp))
  Text(text = "Refresh", style = MaterialTheme.typography.bodySmall)
}
