/*
 * Hides the revealed burn content, then asks the optional callback to delete the message by its
 * ID.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.database.MessageEntity

// Delete the message and dismiss burn content
internal class BurnContentDismissAction(
    private val onDeleteMessage: ((String) -> Unit)?,
    private val message: MessageEntity,
    private val showBurnContent: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showBurnContent.value = false
        // Without a callback, the content just hides.
        onDeleteMessage?.invoke(message.messageId)
    }
}
