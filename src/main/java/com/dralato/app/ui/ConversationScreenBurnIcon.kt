/*
 * Draws the flame icon for the burn-message toggle. Reading isBurnMessage.value makes it recompose
 * when that state changes, which updates both its tint and its accessibility description.
 */
package com.dralato.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlin.jvm.internal.Lambda

internal class ConversationScreenBurnIcon(
    private val isBurnMessage: MutableState<Boolean>
) : Lambda<Unit>(2) {

    @Composable
    fun invoke() {
        Icon(
            Icons.Filled.LocalFireDepartment,
            contentDescription = if (isBurnMessage.value) "Disable burn message" else "Enable burn message",
            tint = if (isBurnMessage.value) {
                // A fixed colour, independent of the theme, marks the active state.
                Color(0xFFFF6D00)
            } else {
                // When inactive, the theme colour is dimmed to 38% opacity.
                MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
            }
        )
    }
}
