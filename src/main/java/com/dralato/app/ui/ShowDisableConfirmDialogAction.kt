/*
 * Sets the shared MutableState flag to true, so composables that read it recompose.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

class ShowDisableConfirmDialogAction(
    private val showDisableConfirmDialog: MutableState<Boolean>,
) : () -> Unit {

    override operator fun invoke() {
        showDisableConfirmDialog.value = true
    }
}
