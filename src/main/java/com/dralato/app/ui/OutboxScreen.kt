package com.dralato.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dralato.app.database.OutboxEntity
import com.dralato.app.messaging.MessagePriority
import com.dralato.app.protocol.DralatoProtocol
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Outbox tab: the messages waiting to be sent and the ones that expired, with the queue controls.
 */
@Composable
fun OutboxScreen(viewModel: DralatoViewModel, tipsEnabled: Boolean, isAppLocked: Boolean) {
    // Read once per composition, so the list's item lambdas keep the lists their keys came from.
    val queued = viewModel.queuedMessages.collectAsState(initial = emptyList()).value
    val expired = viewModel.expiredMessages.collectAsState(initial = emptyList()).value
    val isQueueRunning by viewModel.isQueueRunning.collectAsState()
    val isOutboxFull by viewModel.isOutboxFull.collectAsState()
    val meshThroughput by viewModel.meshThroughput.collectAsState()
    val showStopQueueDialog = remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize()) {
        if (tipsEnabled) TipBanner(dralatoTips)
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
            Text(
                if (isQueueRunning) "Queue running" else "Queue stopped",
                style = MaterialTheme.typography.titleSmall,
                color = if (isQueueRunning) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
            )
            if (isOutboxFull) {
                Text(
                    "Outbox full: new messages are refused until queued ones are sent or deleted.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error
                )
            }
            Text(
                "Mesh throughput: $meshThroughput sent",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (isQueueRunning) {
                    OutlinedButton(onClick = { showStopQueueDialog.value = true }) {
                        Icon(Icons.Filled.Stop, contentDescription = null)
                        Spacer(Modifier.width(4.dp))
                        Text("Stop queue")
                    }
                } else {
                    OutlinedButton(onClick = { viewModel.startQueue() }) {
                        Icon(Icons.Filled.PlayArrow, contentDescription = null)
                        Spacer(Modifier.width(4.dp))
                        Text("Start queue")
                    }
                }
                Button(onClick = { viewModel.sendAllNow() }) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null)
                    Spacer(Modifier.width(4.dp))
                    Text("Send all now")
                }
            }
        }
        if (queued.isEmpty() && expired.isEmpty()) {
            Text(
                "No messages waiting in the outbox.",
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(
                    queued.size,
                    key = QueuedItemKey(QueuedMessageIdKey, queued),
                    contentType = QueuedContentType(QueuedNullKey, queued)
                ) { i -> QueuedItemContent(queued, viewModel)(this, i) }
                if (expired.isNotEmpty()) {
                    item { ExpiredSectionHeader(expired)(this) }
                    items(
                        expired.size,
                        key = ExpiredItemKey(ExpiredMessageIdKey, expired),
                        contentType = ExpiredContentType(ExpiredNullKey, expired)
                    ) { i -> ExpiredItemContent(expired, viewModel)(this, i) }
                }
            }
        }
    }

    if (showStopQueueDialog.value) {
        SecureAlertDialog(
            isAppLocked,
            onDismissRequest = DismissStopQueueDialogAction(showStopQueueDialog),
            confirmButton = {
                TextButton(onClick = ConfirmStopQueueAction(viewModel, showStopQueueDialog)) { Text("Stop") }
            },
            dismissButton = {
                TextButton(onClick = DismissStopQueueDialogAction(showStopQueueDialog)) { Text("Cancel") }
            },
            title = { Text("Stop queue?") },
            text = { Text("Queued messages stay in the outbox and are not sent until the queue is started again.") }
        )
    }
}

/**
 * Display name of an outbox recipient: the contact's nickname or name, the group's name, or the
 * short form of the key when neither is known. Also gives the member count of a group recipient
 * (null for anything else).
 */
@Composable
private fun outboxRecipient(message: OutboxEntity, viewModel: DralatoViewModel): Pair<String, Int?> {
    val contacts by viewModel.contacts.collectAsState(initial = emptyList())
    val groups by viewModel.groupChats.collectAsState()
    val contact = contacts.find { it.publicKey == message.recipientPublicKey }
    val group = groups?.find { it.groupPublicKey == message.recipientPublicKey }
    var groupSize by remember(message.recipientPublicKey) { mutableStateOf<Int?>(null) }
    LaunchedEffect(group?.groupPublicKey) {
        groupSize = group?.let { viewModel.getGroupMembers(it.groupPublicKey).size }
    }
    val name = contact?.let { it.nickname ?: it.name }
        ?: group?.groupName
        ?: DralatoProtocol.formatGroupIdentifier(message.recipientPublicKey)
    return name to (if (group != null) groupSize ?: 1 else null)
}

/** Age as "5m", "3h" or "2d". */
private fun formatOutboxAge(ageMs: Long): String = when {
    ageMs < 3_600_000L -> "${ageMs / 60_000L}m"
    ageMs < 86_400_000L -> "${ageMs / 3_600_000L}h"
    else -> "${ageMs / 86_400_000L}d"
}

@Composable
internal fun OutboxMessageCard(message: OutboxEntity, viewModel: DralatoViewModel) {
    val (recipientName, groupSize) = outboxRecipient(message, viewModel)
    val stats = messageStatsInfo(message, groupSize, viewModel.getActivePeerCount())
    // The outbox stores the priority as its ordinal.
    val typeLabel = when {
        message.messageType == DralatoProtocol.MSG_TYPE_BURN_MESSAGE -> "Burn"
        message.messageType == DralatoProtocol.MSG_TYPE_GAME -> "Game"
        message.messageType == DralatoProtocol.MSG_TYPE_GROUP_INVITE -> "Group invite"
        message.priority == MessagePriority.EMERGENCY.ordinal.toString() -> "Emergency"
        else -> "Text"
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(recipientName, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    "$typeLabel · ${formatOutboxAge(System.currentTimeMillis() - message.createdAt)} old",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                if (message.messageType == null) {
                    Text(message.content, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.height(6.dp))
                LinearProgressIndicator(progress = { stats.progress }, modifier = Modifier.fillMaxWidth())
                Text(
                    "Sent to ${stats.peersSent} of ${stats.currentThreshold} peers" + if (stats.isStuck) " · stuck" else "",
                    style = MaterialTheme.typography.labelSmall,
                    color = if (stats.isStuck) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            IconButton(onClick = DeleteQueuedMessageAction(viewModel, message)) {
                Icon(Icons.Filled.Delete, contentDescription = "Delete")
            }
        }
    }
}

@Composable
internal fun ExpiredMessageCard(message: OutboxEntity, viewModel: DralatoViewModel) {
    val (recipientName, _) = outboxRecipient(message, viewModel)
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(recipientName, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (message.messageType == null) {
                Text(message.content, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Text(
                "Expired " + SimpleDateFormat("d MMM HH:mm", Locale.getDefault()).format(Date(message.expiresAt)),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.error
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = RetryExpiredMessageAction(viewModel, message)) { Text("Retry") }
                TextButton(onClick = DeleteExpiredMessageAction(viewModel, message)) { Text("Delete") }
            }
        }
    }
}
