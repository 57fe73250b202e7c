/*
 * Callback that only sets the add-contact flag to true; nothing here resets it.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class ShowAddContact(
    private val showAddContact: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        showAddContact.value = true
    }
}
