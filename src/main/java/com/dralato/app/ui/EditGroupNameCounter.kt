/*
 * Shows how long the edited group name is, out of 30 characters. For example, "Team" shows "4/30
 * characters" in the muted color, and any length above 28 (29 or 30) switches to the error color.
 */
package com.dralato.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EditGroupNameCounter(
    private val newName: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        val s = "${newName.value.length}/30 characters"
        val color = if (newName.value.length > 28) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurfaceVariant
        Text(text = s, color = color)
    }
}
