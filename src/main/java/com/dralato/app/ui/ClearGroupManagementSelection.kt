/*
 * Callback that hides the group management screen, then clears the view model's selected group.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class ClearGroupManagementSelection(
    private val viewModel: DralatoViewModel,
    private val showGroupManagement: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        showGroupManagement.value = false
        viewModel.selectGroup(null)
    }
}
