/*
 * Handles each removed group name from a flow by storing the name, showing the removal dialog, and
 * leaving the group chat when that group is selected.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dralato.app.database.GroupEntity
import kotlinx.coroutines.flow.FlowCollector

internal class DralatoAppGroupRemovalEventCollector(
    private val viewModel: DralatoViewModel,
    private val removedGroupNameDelegate: MutableState<String>,
    private val showGroupRemovalDialogDelegate: MutableState<Boolean>,
    private val selectedGroupDelegate: State<GroupEntity?>,
    private val showGroupChatDelegate: MutableState<Boolean>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        removedGroupNameDelegate.value = value
        showGroupRemovalDialogDelegate.value = true
        // If we were in that group's chat, exit it
        if (selectedGroupDelegate.value?.groupName == value) {
            showGroupChatDelegate.value = false
            viewModel.selectGroup(null)
        }
    }

}
