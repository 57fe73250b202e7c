/*
 * Shows character-count labels in two ways. A class renders "current / max characters" and
 * switches to the error color when the count is over the limit. A top-level function returns a
 * composable lambda that counts a username state against 30.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class CharacterCountText(private val currentChars: Int, private val maxChars: Int) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.Top
        ) {
            // The error color applies only when currentChars is strictly greater than maxChars, so
            // 31/30 turns red-toned while 30/30 keeps the normal color.
            Text(
                text = "$currentChars / $maxChars characters",
                color = if (currentChars > maxChars) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onTertiaryContainer,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Returns a lambda instead of drawing now, so the length is read from the state each time the
 * lambda runs. The limit of 30 only appears in the text and is never enforced.
 */
fun CharacterCountText(newUsername: MutableState<String>): @Composable () -> Unit = invoke@{
    Text("${newUsername.value.length}/30 characters")
}
