package com.dralato.app.ui

import androidx.compose.runtime.MutableState

// Open the delete confirmation dialog and close the options menu
internal class DeleteOptionsAction(
    private val showOptionsDialog: MutableState<Boolean>,
    private val showDeleteDialog: MutableState<Boolean>
) : () -> Unit {
    /**
     * Both flags change in one call, so the menu and the confirmation never show at the same time.
     */
    override fun invoke() {
        showOptionsDialog.value = false
        showDeleteDialog.value = true
    }
}
