/*
 * Dismisses the removal confirmation by setting its visibility flag to false; nothing is removed.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class DuressRemoveCancelHandler(
    private val showRemoveConfirmation: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showRemoveConfirmation.value = false
    }
}
