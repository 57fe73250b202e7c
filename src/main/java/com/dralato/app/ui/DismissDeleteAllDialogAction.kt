/*
 * Callable that only hides the delete-all dialog and leaves every backup untouched.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class DismissDeleteAllDialogAction(
    private val showDeleteAllDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDeleteAllDialog.value = false
    }
}
