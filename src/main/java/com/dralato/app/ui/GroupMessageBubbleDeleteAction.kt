/*
 * Confirms a delete prompt: it closes the dialog, passes the message id to the optional delete
 * callback and awards THE_TRUE_VOID through the view model. The award runs even when no callback
 * was supplied.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.database.GroupMessageEntity
import com.dralato.app.util.AchievementId
import kotlin.jvm.internal.Lambda

internal class GroupMessageBubbleDeleteAction(
    private val onDeleteMessage: ((String) -> Unit)?,
    private val message: GroupMessageEntity,
    private val viewModel: DralatoViewModel,
    private val showDeleteDialogDelegate: MutableState<Boolean>,
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        showDeleteDialogDelegate.value = false
        onDeleteMessage?.invoke(message.messageId)
        viewModel.achievementManager.award(AchievementId.THE_TRUE_VOID)
    }
}
