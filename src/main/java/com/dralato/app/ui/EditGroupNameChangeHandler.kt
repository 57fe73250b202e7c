package com.dralato.app.ui

import androidx.compose.runtime.MutableState

/**
 * Keeps the edited group name within 30 characters.
 */
internal class EditGroupNameChangeHandler(
    private val newName: MutableState<String>,
) : (String) -> Unit {
    override operator fun invoke(it: String) {
        // Input longer than the 30-character limit is ignored
        if (it.length <= 30) newName.value = it
    }
}
