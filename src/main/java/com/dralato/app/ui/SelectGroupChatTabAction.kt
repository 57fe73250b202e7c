/*
 * Leaves the group chat and switches to tab 1: it hides the chat, clears the selected group, then
 * sets the tab index.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

class SelectGroupChatTabAction(
    private val viewModel: DralatoViewModel,
    private val showGroupChat: MutableState<Boolean>,
    private val selectedTab: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        showGroupChat.value = false
        viewModel.selectGroup(null)
        selectedTab.value = 1
    }
}
