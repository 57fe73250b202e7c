/*
 * Content for a Refresh Now button: an 18dp refresh icon, an 8dp gap, then the label, placed side
 * by side through the RowScope receiver.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val DiscoveryRefreshNowButtonContent: @Composable RowScope.() -> Unit = {
  Icon(imageVector = Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
  Spacer(Modifier.width(8.dp))
  Text(text = "Refresh Now")
}
