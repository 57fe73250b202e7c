/*
 * Returns a callback that reads newUsername's value when invoked and passes it to onConfirm.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

fun ConfirmUsernameAction(onConfirm: (String) -> Unit, newUsername: MutableState<String>): () -> Unit = invoke@{
    onConfirm(newUsername.value)
}
