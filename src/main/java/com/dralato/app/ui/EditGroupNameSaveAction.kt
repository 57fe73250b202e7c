/*
 * Save click action that passes the current name to onSave with leading and trailing whitespace
 * trimmed.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class EditGroupNameSaveAction(
    private val onSave: (String) -> Unit,
    private val newName: MutableState<String>,
) : () -> Unit {
    override operator fun invoke() {
        onSave(newName.value.trim())
    }
}
