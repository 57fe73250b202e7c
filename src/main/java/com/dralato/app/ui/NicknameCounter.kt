/*
 * Composable label that shows the nickname's current length out of 20, read from the shared state.
 */
package com.dralato.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NicknameCounter(private val nickname: MutableState<String>) {
    @Composable
    fun Content() {
        androidx.compose.material3.Text(
            "${nickname.value.length} / 20",
            color = if (nickname.value.length > 18) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f),
        )
    }
}
