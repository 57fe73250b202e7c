/*
 * Callback that selects the given group in the view model with a null server address, then shows
 * group management.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.database.GroupEntity

internal class OpenGroupManagement(
    private val viewModel: DralatoViewModel,
    private val showGroupManagement: MutableState<Boolean>
) : (GroupEntity) -> Unit {
    override operator fun invoke(group: GroupEntity) {
        viewModel.selectGroup(group, null)
        showGroupManagement.value = true
    }
}
