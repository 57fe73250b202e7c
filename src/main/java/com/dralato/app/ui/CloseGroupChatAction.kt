/*
 * Closes the group chat by hiding its view, then passing null to the view model's selectGroup.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

class CloseGroupChatAction(
    private val viewModel: DralatoViewModel,
    private val showGroupChat: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showGroupChat.value = false
        viewModel.selectGroup(null)
    }
}
