/*
 * Invoked as a callback, it hides the group removal dialog by setting the shared flag to false.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

/** Dismisses the group removal dialog. */
internal class DralatoAppDismissGroupRemovalDialogAction(
    private val showGroupRemovalDialogDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showGroupRemovalDialogDelegate.value = false
    }

}
