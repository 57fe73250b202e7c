package com.dralato.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Shows the current length against the 30-character cap in UsernameLengthLimit, e.g. "12/30
 * characters".
 */
fun CharacterCountText(newUsername: MutableState<String>): @Composable () -> Unit = invoke@{
    Text("${newUsername.value.length}/30 characters")
}
