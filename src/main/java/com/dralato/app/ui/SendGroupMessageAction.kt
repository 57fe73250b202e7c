/*
 * Turns a send callback that takes text and a burn flag into a coroutine launch, so callers return
 * before sending finishes.
 */
package com.dralato.app.ui

import androidx.compose.runtime.State
import com.dralato.app.database.GroupEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SendGroupMessageAction(
    private val scope: CoroutineScope,
    private val viewModel: DralatoViewModel,
    private val selectedGroup: State<GroupEntity?>
) : (String, Boolean) -> Unit {
    override fun invoke(messageText: String, isBurnMessage: Boolean) {
        // The selected group is read when the coroutine runs, not when invoke is called.
        scope.launch { sendSelectedGroupMessage(viewModel, selectedGroup, messageText, isBurnMessage) }
    }
}
