/*
 * Draws a green check-circle icon in a fixed 48 dp square, so callers cannot change its size or
 * colour.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@androidx.compose.runtime.Composable
internal fun SosSentDialogCheckIcon() {
    // With a null contentDescription, accessibility services skip this icon, so the accompanying
    // title must convey success.
    Icon(imageVector = Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(48.dp), tint = Color.Green)
}
