/*
 * Closes group management by hiding its view, then passing null to the view model's selectGroup.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

class CloseGroupManagementAction(
    private val viewModel: DralatoViewModel,
    private val showGroupManagement: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showGroupManagement.value = false
        viewModel.selectGroup(null)
    }
}
