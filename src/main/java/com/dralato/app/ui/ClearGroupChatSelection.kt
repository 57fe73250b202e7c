/*
 * Callback that hides the group chat and then clears the view model's selected group.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class ClearGroupChatSelection(
    private val viewModel: DralatoViewModel,
    private val showGroupChat: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        showGroupChat.value = false
        viewModel.selectGroup(null)
    }
}
