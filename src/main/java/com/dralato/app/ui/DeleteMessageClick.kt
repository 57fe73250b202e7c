package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.database.GroupMessageEntity

/**
 * Hides the burn content of a group message bubble, then passes the message id to the delete callback if one is set.
 */
internal class DeleteMessageClick(
    private val onDeleteMessage: Function1<String, kotlin.Unit>?,
    private val message: GroupMessageEntity,
    private val showBurnContentState: MutableState<Boolean>,
) : Function0<kotlin.Unit> {
    /**
     * The burn content is hidden before the delete callback runs, so it is hidden even when no
     * callback is set and nothing is deleted.
     */
    override fun invoke() {
        showBurnContentState.value = false
        onDeleteMessage?.invoke(message.messageId)
    }
}
