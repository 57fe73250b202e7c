/*
 * Renders the group chat composer: an optional length banner, an optional paused-sending banner,
 * and a row with the draft field and the send button. The draft, burn flag, heartbeat, outbox and
 * send-counter state all live in holders the caller passes in, so this class reads them and hands
 * them to the handlers it builds. The draft length is read once per composition and drives the
 * banner, the field's error flag and the send button's enabled check together.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Apart from viewModel, groupPublicKey and onSendMessage, each field is a state holder the caller
 * owns and shares with other code. sendGenerationDelegate is never read here and is only passed to
 * the send handler.
 */
internal class GroupChatScreenInputBar(
    private val messageTextDelegate: MutableState<String>,
    private val isHeartbeatExpiredDelegate: MutableState<Boolean>,
    private val viewModel: DralatoViewModel,
    private val groupPublicKey: String,
    private val isBurnMessageDelegate: MutableState<Boolean>,
    private val onSendMessage: (String, Boolean) -> Unit,
    private val isOutboxFullDelegate: State<Boolean>,
    private val sendGenerationDelegate: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        Column(Modifier.fillMaxWidth()) {
            // String.length counts UTF-16 chars, so a character outside the basic plane, such as
            // many emoji, adds 2 toward the limit.
            val lengthOfActiveDraft = messageTextDelegate.value.length
            // With a 500 limit the banner threshold is 400, so the banner first appears at 401
            // characters.
            val maxMessageCharacters = 500
            // Length banner shows once the draft passes 80% of the limit
            if (lengthOfActiveDraft > maxMessageCharacters * 0.8f) {
                // The banner is tertiary-coloured from 401 to 500 characters and switches to the
                // error colour from 501 upward, matching the field's error flag.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = if (lengthOfActiveDraft > maxMessageCharacters) {
                        MaterialTheme.colorScheme.errorContainer
                    } else {
                        MaterialTheme.colorScheme.tertiaryContainer
                    },
                ) {
                    CharacterCountText(lengthOfActiveDraft, maxMessageCharacters)()
                }
            }
            // This banner is independent of the length banner, so both can stack above the input
            // row.
            if (isHeartbeatExpiredDelegate.value) {
                Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.errorContainer) {
                    Text(
                        "The group creator has not been heard from for more than 7 days. Sending is paused.",
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Bottom alignment keeps the send button level with the field's last line as the field
            // grows toward its 6-line maximum.
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.Bottom) {
                OutlinedTextField(
                    value = messageTextDelegate.value,
                    onValueChange = DraftMessageChange(viewModel, groupPublicKey, messageTextDelegate),
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Message") },
                    trailingIcon = { BurnMessageToggle(isBurnMessageDelegate)() },
                    isError = lengthOfActiveDraft > maxMessageCharacters,
                    maxLines = 6,
                    minLines = 1,
                )
                // The send handler is rebuilt each composition and receives the draft length as a
                // plain Int captured now, alongside the live state holders the enabled check also
                // reads.
                Spacer(Modifier.width(8.dp))
                // Sending needs a non-blank draft within the limit, room in the outbox and a live heartbeat
                IconButton(
                    onClick = SendMessageAction(
                        lengthOfActiveDraft,
                        maxMessageCharacters,
                        onSendMessage,
                        viewModel,
                        groupPublicKey,
                        messageTextDelegate,
                        isOutboxFullDelegate,
                        isHeartbeatExpiredDelegate,
                        isBurnMessageDelegate,
                        sendGenerationDelegate,
                    ),
                    enabled = messageTextDelegate.value.isNotBlank() && lengthOfActiveDraft <= maxMessageCharacters &&
                        !isOutboxFullDelegate.value &&
                        !isHeartbeatExpiredDelegate.value,
                ) {
                    Icon(Icons.Filled.Send, contentDescription = "Send")
                }
            }
        }
    }
}
