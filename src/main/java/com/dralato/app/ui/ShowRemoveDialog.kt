/*
 * Click action that sets the shared remove-dialog flag to true and never clears it.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class ShowRemoveDialog(private val showRemoveDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = run { showRemoveDialog.value = true }
}
