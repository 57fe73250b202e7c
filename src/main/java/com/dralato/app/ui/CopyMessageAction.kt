package com.dralato.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState
import com.dralato.app.database.GroupMessageEntity

/**
 * Closes the options dialog and copies the message's plaintext (or an empty string) to the clipboard.
 */
internal class CopyMessageAction(
    private val context: Context,
    private val message: GroupMessageEntity,
    private val showOptionsDialogState: MutableState<Boolean>,
) : Function0<kotlin.Unit> {
    override fun invoke() {
        showOptionsDialogState.value = false
        // "clipboard" is the value of Context.CLIPBOARD_SERVICE; the cast throws if the service is
        // unavailable.
        val clipboardManager = context.getSystemService("clipboard") as ClipboardManager
        // A null plaintext is copied as an empty string, which replaces whatever the clipboard
        // held before.
        clipboardManager.setPrimaryClip(ClipData.newPlainText("message", message.plaintextContent ?: ""))
    }
}
