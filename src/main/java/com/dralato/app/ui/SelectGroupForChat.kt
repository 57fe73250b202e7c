/*
 * Callback that selects a group together with an optional server address in the view model, then
 * raises the flag that shows group chat.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.database.GroupEntity

internal class SelectGroupForChat(
    private val viewModel: DralatoViewModel,
    private val showGroupChat: MutableState<Boolean>
) : (GroupEntity, String?) -> Unit {
    override operator fun invoke(group: GroupEntity, serverAddress: String?) {
        viewModel.selectGroup(group, serverAddress)
        showGroupChat.value = true
    }
}
