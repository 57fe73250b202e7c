/*
 * Runs the removal callback, then hides the confirmation; if the callback throws, the flag stays
 * set and the prompt remains.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class DuressRemoveConfirmHandler(
    private val onRemove: () -> Unit,
    private val showRemoveConfirmation: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onRemove.invoke()
        showRemoveConfirmation.value = false
    }
}
