/*
 * Closes the delete dialog, then runs two optional callbacks in order: delete by message ID, then
 * the manual-delete notice.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.database.MessageEntity

// Confirm deletion: close dialog and delete the message
internal class ConfirmDeleteAction(
    private val onDeleteMessage: ((String) -> Unit)?,
    private val message: MessageEntity,
    private val onManualDelete: (() -> Unit)?,
    private val showDeleteDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDeleteDialog.value = false
        onDeleteMessage?.invoke(message.messageId)
        // Runs even when no delete callback is set.
        onManualDelete?.invoke()
    }
}
