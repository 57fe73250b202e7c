/*
 * Renders a fire icon button that flips a caller-owned boolean state on each tap, and changes its
 * accessibility label and tint to match that state.
 */
package com.dralato.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

class BurnMessageToggle(private val isBurnMessage: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // Writing the caller's state makes Compose recompose this button and every other reader of
        // the same state.
        IconButton(onClick = { isBurnMessage.value = !isBurnMessage.value }) {
            Icon(
                Icons.Filled.LocalFireDepartment,
                contentDescription = if (isBurnMessage.value) {
                    "Disable burn message"
                } else {
                    "Enable burn message"
                },
                tint = if (isBurnMessage.value) {
                    // The enabled state uses a fixed opaque color that does not follow the theme.
                    Color(0xFFFF6D00)
                } else {
                    // The disabled state dims the theme's onSurfaceVariant to 38% alpha.
                    MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
                }
            )
        }
    }
}
