/*
 * Row-scoped content placing a Restore icon 8 dp before the label "Restore This Backup"; the icon
 * has no description because the label names the action.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.Modifier

internal val RestoreThisBackupButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.Restore, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("Restore This Backup")
}
