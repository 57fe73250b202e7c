/*
 * Click action that sets showAddMemberDialog to true; it never sets the flag back to false.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class ShowAddMemberDialogAction(
    private val showAddMemberDialog: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        showAddMemberDialog.value = true
    }
}
