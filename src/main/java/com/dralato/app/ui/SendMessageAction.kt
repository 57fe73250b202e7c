/*
 * Sends the composed message only when every guard passes. It then clears the input, the burn flag
 * and the stored draft, and increments a send counter.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * currentChars and maxChars are captured when the object is built, so the limit check uses those
 * numbers rather than the current length of messageText.
 */
class SendMessageAction(
    private val currentChars: Int,
    private val maxChars: Int,
    private val onSendMessage: (String, Boolean) -> Unit,
    private val viewModel: DralatoViewModel,
    private val groupPublicKey: String,
    private val messageText: MutableState<String>,
    private val isOutboxFull: State<Boolean>,
    private val isHeartbeatExpired: MutableState<Boolean>,
    private val isBurnMessage: MutableState<Boolean>,
    private val sendGeneration: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Only send non-blank text within the limit while the outbox has room and the heartbeat is valid
        if (!messageText.value.isBlank() &&
            currentChars <= maxChars &&
            !isOutboxFull.value &&
            !isHeartbeatExpired.value
        ) {
            // The text is trimmed before sending, so "  hi " goes out as "hi". The burn flag is
            // read here, before it is reset below.
            onSendMessage(messageText.value.trim(), isBurnMessage.value)

            messageText.value = ""
            isBurnMessage.value = false
            viewModel.clearDraftMessage(groupPublicKey)
            // Each successful send gives readers of the counter a new value.
            sendGeneration.intValue = sendGeneration.intValue + 1
        }
    }
}
