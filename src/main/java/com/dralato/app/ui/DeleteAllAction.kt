/*
 * Click handler that raises the shared flag which shows the delete-all confirmation dialog.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class DeleteAllAction(private val showDeleteAllDialog: MutableState<Boolean>) : Function0<Unit> {

    override fun invoke() {
        showDeleteAllDialog.value = true
    }
}
