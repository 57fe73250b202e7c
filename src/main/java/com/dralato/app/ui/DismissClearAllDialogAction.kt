/*
 * Closes the clear-all dialog by setting its shared flag to false, clearing nothing.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class DismissClearAllDialogAction(
    private val showClearAllDialogDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showClearAllDialogDelegate.value = false
    }
}
