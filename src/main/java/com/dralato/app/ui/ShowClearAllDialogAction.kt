/*
 * Click handler that sets showClearAllDialog to true; it never sets it back.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class ShowClearAllDialogAction(
    private val showClearAllDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showClearAllDialog.value = true
    }
}
