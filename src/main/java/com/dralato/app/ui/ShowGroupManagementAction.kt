/*
 * Swaps views by hiding the group chat, then showing group management, and leaves the selected
 * group unchanged.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

class ShowGroupManagementAction(
    private val showGroupChat: MutableState<Boolean>,
    private val showGroupManagement: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showGroupChat.value = false
        showGroupManagement.value = true
    }
}
