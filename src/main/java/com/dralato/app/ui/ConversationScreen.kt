package com.dralato.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.dralato.app.database.ContactEntity
import com.dralato.app.database.MessageDirection
import com.dralato.app.database.MessageEntity
import com.dralato.app.protocol.DralatoProtocol
import com.dralato.app.util.AchievementId
import com.dralato.app.util.AchievementState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * The 1:1 chat with a contact: header, messages (newest at the bottom) and the input bar.
 */
@Composable
fun ConversationScreen(
    contact: ContactEntity,
    viewModel: DralatoViewModel,
    fontSize: String,
    isRelayHubMode: Boolean,
    isAppLocked: Boolean,
    onBack: () -> Unit,
    onContactProfile: (ContactEntity) -> Unit,
) {
    val messagesState = remember(contact.publicKey) { viewModel.getConversation(contact.publicKey) }
        .collectAsState(initial = emptyList())
    val messages = messagesState.value
    val currentTimeState = viewModel.currentTimeFlow.collectAsState()
    val targetMessageIdState = viewModel.targetMessageId.collectAsState()
    val achievementState = viewModel.achievementState.collectAsState()
    val messageTextState = remember(contact.publicKey) { mutableStateOf(viewModel.getDraftMessage(contact.publicKey)) }
    val isBurnMessage = remember(contact.publicKey) { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val close = {
        viewModel.closeConversation()
        onBack()
    }
    BackHandler(onBack = close)

    // A search hit opens the chat at its message: scroll there, let the highlight show, then clear.
    val targetMessageId = targetMessageIdState.value
    LaunchedEffect(targetMessageId, messages) {
        if (targetMessageId == null) return@LaunchedEffect
        val index = messages.indexOfFirst { it.messageId == targetMessageId }
        if (index >= 0) {
            listState.scrollToItem(index)
            delay(2000)
            viewModel.clearTargetMessageId()
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = close) { Icon(Icons.Filled.ArrowBack, contentDescription = "Back") }
            Text(
                contact.nickname ?: contact.name,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f).clickable { onContactProfile(contact) }.padding(8.dp),
            )
        }
        // The conversation comes newest first, so the list is laid out from the bottom.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, reverseLayout = true) {
            items(
                messages.size,
                key = ConversationScreenItemsIndexedKey({ _, m -> m.messageId }, messages),
                contentType = ConversationScreenContentType(messages),
            ) { i ->
                ConversationScreenItemsIndexedItem(
                    messages, fontSize, isAppLocked, contact, messagesState, currentTimeState,
                    targetMessageIdState, viewModel, achievementState,
                ).invoke(this, i)
            }
        }

        val messageText = messageTextState.value
        val maxChars = DralatoProtocol.MAX_MESSAGE_SIZE_CHARS
        // The counter shows once the text passes 80% of the limit, as in the group input bar.
        if (messageText.length > maxChars * 0.8f) {
            Surface(
                Modifier.fillMaxWidth(),
                color = if (messageText.length > maxChars) MaterialTheme.colorScheme.errorContainer
                else MaterialTheme.colorScheme.tertiaryContainer,
            ) {
                ConversationScreenCharCounter(messageText.length, maxChars).invoke()
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.Bottom) {
            OutlinedTextField(
                value = messageText,
                onValueChange = ConversationScreenMessageInput(isRelayHubMode, viewModel, contact, messageTextState),
                modifier = Modifier.weight(1f),
                placeholder = { ConversationScreenHint(isRelayHubMode).invoke() },
                trailingIcon = {
                    IconButton(onClick = ConversationScreenBurnToggle(isBurnMessage)) {
                        ConversationScreenBurnIcon(isBurnMessage).invoke()
                    }
                },
                isError = messageText.length > maxChars,
                enabled = !isRelayHubMode,
            )
            IconButton(
                onClick = {
                    val text = messageText.trim()
                    val burn = isBurnMessage.value
                    // The view model's scope, so leaving the chat right away does not cut the send short.
                    viewModel.viewModelScope.launch { viewModel.sendMessage(contact.publicKey, text, burn) }
                    messageTextState.value = ""
                    isBurnMessage.value = false
                    viewModel.clearDraftMessage(contact.publicKey)
                },
                enabled = !isRelayHubMode && messageText.isNotBlank() && messageText.length <= maxChars,
            ) {
                Icon(Icons.Filled.Send, contentDescription = "Send")
            }
        }
    }
}

/**
 * One message of the 1:1 chat. Sent messages sit on the right, received ones on the left; a long
 * press offers copy and delete, and a received burn message is revealed once, then deleted.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageBubble(
    message: MessageEntity,
    fontSize: String,
    currentTime: Long,
    targetMessageId: String?,
    onDeleteMessage: ((String) -> Unit)?,
    onBurnRead: (() -> Unit)?,
    onManualDelete: (() -> Unit)?,
    isAppLocked: Boolean,
    contactName: String,
    achievementState: Map<AchievementId, AchievementState>,
    nextMessage: MessageEntity?,
) {
    val context = LocalContext.current
    val showOptionsDialog = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val showBurnDialog = remember { mutableStateOf(false) }
    val showBurnContent = remember { mutableStateOf(false) }
    val isSent = message.direction == MessageDirection.SENT
    val isHiddenBurn = !isSent && message.messageType == DralatoProtocol.MSG_TYPE_BURN_MESSAGE
    // The time closes a run of messages: at the end, at a change of side, or after a pause.
    val showTime = nextMessage == null || nextMessage.direction != message.direction ||
        abs(message.timestamp - nextMessage.timestamp) > 5 * 60_000L
    val bubbleColor = when {
        message.messageId == targetMessageId -> MaterialTheme.colorScheme.tertiaryContainer
        isSent -> MaterialTheme.colorScheme.primaryContainer
        else -> MaterialTheme.colorScheme.surfaceVariant
    }

    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
        horizontalAlignment = if (isSent) Alignment.End else Alignment.Start,
    ) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = bubbleColor,
            modifier = Modifier.widthIn(max = 300.dp).combinedClickable(
                onClick = { if (isHiddenBurn) showBurnDialog.value = true },
                onLongClick = { if (!isHiddenBurn) showOptionsDialog.value = true },
            ),
        ) {
            if (isHiddenBurn) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.LocalFireDepartment, contentDescription = null, tint = Color(0xFFFF6D00), modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Tap to read", fontSize = getBodyFontSize(fontSize))
                }
            } else {
                Text(message.plaintextContent ?: message.content, Modifier.padding(12.dp), fontSize = getBodyFontSize(fontSize))
            }
        }
        if (showTime) {
            val time = formatMessageTime(message.timestamp, currentTime)
            Text(
                if (isSent) time else "$contactName · $time",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (isSent) {
            Text(message.status.name, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }

    if (showOptionsDialog.value) {
        SecureAlertDialog(
            isAppLocked,
            onDismissRequest = DismissOptionsDialog(showOptionsDialog),
            confirmButton = { TextButton(onClick = CopyDirectMessageAction(context, message, showOptionsDialog)) { Text("Copy") } },
            dismissButton = { TextButton(onClick = DeleteOptionsAction(showOptionsDialog, showDeleteDialog)) { Text("Delete") } },
            title = { Text("Message options") },
        )
    }
    if (showDeleteDialog.value) {
        SecureAlertDialog(
            isAppLocked,
            onDismissRequest = DismissDeleteDialog(showDeleteDialog),
            confirmButton = {
                TextButton(onClick = ConfirmDeleteAction(onDeleteMessage, message, onManualDelete, showDeleteDialog)) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = DismissDeleteDialog(showDeleteDialog)) { Text("Cancel") } },
            title = { Text("Delete message?") },
            text = { Text("The message is removed from this device.") },
        )
    }
    if (showBurnDialog.value) {
        SecureAlertDialog(
            isAppLocked,
            onDismissRequest = DismissBurnDialog(showBurnDialog),
            confirmButton = { TextButton(onClick = BurnReadAction(onBurnRead, showBurnDialog, showBurnContent)) { Text("Read") } },
            dismissButton = { TextButton(onClick = DismissBurnDialog(showBurnDialog)) { Text("Cancel") } },
            title = { Text("Burn message") },
            text = { Text("This message is shown once and deleted when you close it.") },
        )
    }
    if (showBurnContent.value) {
        SecureAlertDialog(
            isAppLocked,
            onDismissRequest = BurnContentDismissAction(onDeleteMessage, message, showBurnContent),
            confirmButton = {
                TextButton(onClick = BurnContentDismissAction(onDeleteMessage, message, showBurnContent)) { Text("Close") }
            },
            title = { Text("Burn message") },
            text = { Text(message.plaintextContent ?: message.content, fontSize = getBodyFontSize(fontSize)) },
        )
    }
}
