/*
 * Cancel handler for the delete-all dialog: lowers its visibility flag without deleting anything.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class DismissDeleteAllAction(private val showDeleteAllDialog: MutableState<Boolean>) : Function0<Unit> {

    override fun invoke() {
        showDeleteAllDialog.value = false
    }
}
