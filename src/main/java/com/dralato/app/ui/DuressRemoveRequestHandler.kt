/*
 * Shows the removal confirmation by setting its visibility flag to true; it removes nothing
 * itself.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class DuressRemoveRequestHandler(
    private val showRemoveConfirmation: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showRemoveConfirmation.value = true
    }
}
