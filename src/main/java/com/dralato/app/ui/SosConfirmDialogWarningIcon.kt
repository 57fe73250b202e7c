/*
 * Draws a red warning icon in a fixed 48 dp square, so callers cannot change its size or colour.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@androidx.compose.runtime.Composable
internal fun SosConfirmDialogWarningIcon() {
    // With a null contentDescription, accessibility services treat the icon as decorative, so
    // nearby text must carry the meaning.
    Icon(imageVector = Icons.Default.Warning, contentDescription = null, modifier = Modifier.size(48.dp), tint = Color.Red)
}
