/*
 * Checks a group name, marks creation as running, then passes the trimmed name on.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class CreateGroupSubmit(
    private val onCreate: (String) -> Unit,
    private val groupName: MutableState<String>,
    private val isCreating: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Length counts the untrimmed text, so 29 letters plus two spaces is 31 characters and is
        // rejected.
        if (groupName.value.isNotBlank() && groupName.value.length <= 30) {
            isCreating.value = true
            onCreate(groupName.value.trim())
        }
    }
}
