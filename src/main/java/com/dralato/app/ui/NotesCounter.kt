/*
 * Composable label that shows the notes' current length out of 1000, read from the shared state.
 */
package com.dralato.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NotesCounter(private val notes: MutableState<String>) {
    @Composable
    fun Content() {
        androidx.compose.material3.Text(
            "${notes.value.length} / 1000",
            color = if (notes.value.length > 950) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f),
        )
    }
}
