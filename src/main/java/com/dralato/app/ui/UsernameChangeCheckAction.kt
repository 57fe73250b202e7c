package com.dralato.app.ui

import androidx.compose.runtime.MutableState

/**
 * Runs when the first warning is accepted. Blank or unchanged names leave both warnings as they
 * are.
 */
fun UsernameChangeCheckAction(
    currentUsername: String,
    newUsername: MutableState<String>,
    showFirstWarning: MutableState<Boolean>,
    showSecondWarning: MutableState<Boolean>
): () -> Unit = invoke@{
    // Only move on to the second warning for a non-blank name that differs from the current one
    if (newUsername.value.isNotBlank() && newUsername.value != currentUsername) {
        // Hiding the first warning before showing the second keeps just one dialog visible.
        showFirstWarning.value = false
        showSecondWarning.value = true
    }
}
