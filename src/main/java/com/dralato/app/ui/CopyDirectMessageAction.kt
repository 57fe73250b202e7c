/*
 * Closes the options menu and puts the message's text on the system clipboard, preferring the
 * plaintext copy.
 */
package com.dralato.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState
import com.dralato.app.database.MessageEntity

// Copy message text to the system clipboard and dismiss the options menu
internal class CopyDirectMessageAction(
    private val context: Context,
    private val message: MessageEntity,
    private val showOptionsDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showOptionsDialog.value = false
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Falls back to the stored content when plaintextContent is null; "message" is only the
        // clip's label, not the copied text.
        clipboard.setPrimaryClip(
            ClipData.newPlainText("message", message.plaintextContent ?: message.content)
        )
    }
}
