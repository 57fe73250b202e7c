package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class CreateGroupAction(
    private val viewModel: DralatoViewModel,
    private val groupName: String,
    private val showCreateGroup: MutableState<Boolean>
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The dialog closes whether or not the group was created.
        viewModel.createGroup(groupName)
        // Runs only after createGroup returns; if it throws, the dialog stays open.
        showCreateGroup.value = false
    }
}
