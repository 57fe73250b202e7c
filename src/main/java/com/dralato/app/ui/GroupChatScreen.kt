package com.dralato.app.ui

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
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dralato.app.database.GroupEntity
import com.dralato.app.database.GroupMessageEntity
import com.dralato.app.protocol.DralatoProtocol
import kotlinx.coroutines.delay
import kotlin.math.abs

/**
 * A group chat: the group's name with a settings button on top, the messages (newest at the
 * bottom, ignored members' messages hidden) and the input bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupChatScreen(
    groupPublicKey: String,
    group: GroupEntity?,
    messages: List<GroupMessageEntity>,
    onSendMessage: (String, Boolean) -> Unit,
    onBack: () -> Unit,
    onNavigateToContacts: () -> Unit,
    onOpenManagement: () -> Unit,
    onLoadMore: () -> Unit,
    viewModel: DralatoViewModel,
    currentFontSize: String,
    isAppLocked: Boolean,
) {
    val messageText = remember(groupPublicKey) { mutableStateOf(viewModel.getDraftMessage(groupPublicKey)) }
    val isHeartbeatExpired = remember(groupPublicKey) { mutableStateOf(false) }
    val isBurnMessage = remember(groupPublicKey) { mutableStateOf(false) }
    val sendGeneration = remember(groupPublicKey) { mutableIntStateOf(0) }
    val isOutboxFull = viewModel.isOutboxFull.collectAsState()
    val targetMessageId = viewModel.targetMessageId.collectAsState()
    val currentTime = viewModel.currentTimeFlow.collectAsState()
    val ignored by remember(groupPublicKey) { viewModel.getIgnoredGroupMembersFlow(groupPublicKey) }
        .collectAsState(initial = emptyList())
    val ignoredKeys = ignored.map { it.ignoredMemberPublicKey }.toSet()
    val filteredMessages = messages.filter { it.senderPublicKey !in ignoredKeys }
    val listState = rememberLazyListState()

    LaunchedEffect(groupPublicKey, messages.size) {
        isHeartbeatExpired.value = viewModel.isCreatorHeartbeatExpired(groupPublicKey)
    }
    // The group is gone (deleted, or I was removed) while the chat is open.
    LaunchedEffect(group) {
        if (group == null) onBack()
    }
    // Every send scrolls back to the newest message.
    LaunchedEffect(sendGeneration.intValue) {
        if (sendGeneration.intValue > 0) listState.scrollToItem(0)
    }
    // A search hit opens the chat at its message: scroll there, let the highlight show, then clear.
    LaunchedEffect(targetMessageId.value, filteredMessages.size) {
        val target = targetMessageId.value ?: return@LaunchedEffect
        val index = filteredMessages.indexOfFirst { it.messageId == target }
        if (index >= 0) {
            listState.scrollToItem(index)
            delay(2000)
            viewModel.clearTargetMessageId()
        }
    }
    // Reaching the oldest loaded message asks for more, once for each number of loaded messages.
    val atOldest by remember {
        derivedStateOf {
            val info = listState.layoutInfo
            info.totalItemsCount > 0 && info.visibleItemsInfo.lastOrNull()?.index == info.totalItemsCount - 1
        }
    }
    val loadRequestedAt = remember(groupPublicKey) { mutableIntStateOf(-1) }
    LaunchedEffect(atOldest, messages.size) {
        if (atOldest && loadRequestedAt.intValue != messages.size) {
            loadRequestedAt.intValue = messages.size
            onLoadMore()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(group?.groupName ?: "") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "Back") }
                },
                actions = {
                    IconButton(onClick = GroupManagementClickAction(onOpenManagement)) {
                        Icon(Icons.Filled.Settings, contentDescription = "Group settings")
                    }
                },
            )
        },
        bottomBar = {
            GroupChatScreenInputBar(
                messageText, isHeartbeatExpired, viewModel, groupPublicKey, isBurnMessage, onSendMessage,
                isOutboxFull, sendGeneration,
            )()
        },
    ) { padding ->
        // The messages come newest first, so the list is laid out from the bottom.
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            state = listState,
            reverseLayout = true,
            content = GroupChatScreenMessageList(
                filteredMessages, viewModel, onNavigateToContacts, currentFontSize, isAppLocked,
                targetMessageId, currentTime,
            ),
        )
    }
}

/**
 * One message of a group chat. My messages sit on the right, the others' on the left under the
 * sender's name; member changes are a centred line. A long press offers copy and delete, and a
 * received burn message is revealed once, then deleted.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun GroupMessageBubble(
    message: GroupMessageEntity,
    myPublicKey: String,
    onNavigateToContacts: () -> Unit,
    viewModel: DralatoViewModel,
    targetMessageId: String?,
    currentTime: Long,
    fontSize: String,
    onDeleteMessage: (String) -> Unit,
    isAppLocked: Boolean,
    nextMessage: GroupMessageEntity?,
) {
    if (DralatoProtocol.isSystemMessage(message.messageType)) {
        Text(
            message.plaintextContent ?: "",
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        return
    }
    val context = LocalContext.current
    val showOptionsDialog = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val showBurnDialog = remember { mutableStateOf(false) }
    val showBurnContent = remember { mutableStateOf(false) }
    val members by remember(message.groupPublicKey) { viewModel.getGroupMembersFlow(message.groupPublicKey) }
        .collectAsState(initial = emptyList())
    val member = members.find { it.memberPublicKey == message.senderPublicKey }
    val senderName = member?.memberDisplayName ?: DralatoProtocol.formatGroupIdentifier(message.senderPublicKey)
    val isMine = message.senderPublicKey == myPublicKey
    val isHiddenBurn = !isMine && message.messageType == DralatoProtocol.MSG_TYPE_BURN_MESSAGE
    // The time closes a run of messages: at the end, at a change of sender, or after a pause.
    val showTime = nextMessage == null || nextMessage.senderPublicKey != message.senderPublicKey ||
        abs(message.timestamp - nextMessage.timestamp) > 5 * 60_000L
    val bubbleColor = when {
        message.messageId == targetMessageId -> MaterialTheme.colorScheme.tertiaryContainer
        isMine -> MaterialTheme.colorScheme.primaryContainer
        else -> MaterialTheme.colorScheme.surfaceVariant
    }

    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
        horizontalAlignment = if (isMine) Alignment.End else Alignment.Start,
    ) {
        if (!isMine) {
            // A sender who is not a contact can be added from the Contacts tab.
            if (member?.isContact == true) {
                Text(senderName, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                Text(
                    senderName,
                    modifier = Modifier.clickable(onClick = onNavigateToContacts),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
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
                Text(message.plaintextContent ?: "", Modifier.padding(12.dp), fontSize = getBodyFontSize(fontSize))
            }
        }
        if (showTime) {
            Text(
                formatMessageTime(message.timestamp, currentTime),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }

    if (showOptionsDialog.value) {
        SecureAlertDialog(
            isAppLocked,
            onDismissRequest = DismissOptionsDialog(showOptionsDialog),
            confirmButton = { TextButton(onClick = CopyMessageAction(context, message, showOptionsDialog)) { Text("Copy") } },
            dismissButton = { TextButton(onClick = ShowDeleteDialogAction(showOptionsDialog, showDeleteDialog)) { Text("Delete") } },
            title = { Text("Message options") },
        )
    }
    if (showDeleteDialog.value) {
        SecureAlertDialog(
            isAppLocked,
            onDismissRequest = GroupMessageBubbleDeleteDismiss(showDeleteDialog),
            confirmButton = {
                TextButton(onClick = GroupMessageBubbleDeleteAction(onDeleteMessage, message, viewModel, showDeleteDialog)) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = GroupMessageBubbleDeleteDismiss(showDeleteDialog)) { Text("Cancel") } },
            title = { Text("Delete message?") },
            text = { Text("The message is removed from this device.") },
        )
    }
    if (showBurnDialog.value) {
        SecureAlertDialog(
            isAppLocked,
            onDismissRequest = GroupMessageBubbleBurnDismiss(showBurnDialog),
            confirmButton = {
                TextButton(onClick = GroupMessageBubbleBurnAction(viewModel, showBurnDialog, showBurnContent)) { Text("Read") }
            },
            dismissButton = { TextButton(onClick = GroupMessageBubbleBurnDismiss(showBurnDialog)) { Text("Cancel") } },
            title = { Text("Burn message") },
            text = { Text("This message is shown once and deleted when you close it.") },
        )
    }
    if (showBurnContent.value) {
        SecureAlertDialog(
            isAppLocked,
            onDismissRequest = DeleteMessageClick(onDeleteMessage, message, showBurnContent),
            confirmButton = {
                TextButton(onClick = DeleteMessageClick(onDeleteMessage, message, showBurnContent)) { Text("Close") }
            },
            title = { Text("Burn message from $senderName") },
            text = { Text(message.plaintextContent ?: "", fontSize = getBodyFontSize(fontSize)) },
        )
    }
}
