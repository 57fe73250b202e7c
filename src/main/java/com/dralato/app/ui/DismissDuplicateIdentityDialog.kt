/*
 * Hides the duplicate-identity dialog by clearing the shared flag that controls its visibility.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

private class DismissDuplicateIdentityDialog(
    private val showDuplicateIdentityDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDuplicateIdentityDialog.value = false
    }
}
