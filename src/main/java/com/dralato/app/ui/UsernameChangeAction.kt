/*
 * Text-change callback that writes each new username into the shared mutable state.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class UsernameChangeAction(private val usernameState: MutableState<String>) : (String) -> Unit {
override fun invoke(username: String) {
usernameState.value = username
}
}
