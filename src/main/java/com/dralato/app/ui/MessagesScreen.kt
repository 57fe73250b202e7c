package com.dralato.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dralato.app.database.ContactEntity
import com.dralato.app.database.GroupEntity
import com.dralato.app.database.GroupMessageEntity
import com.dralato.app.database.MessageEntity
import com.dralato.app.protocol.DralatoProtocol
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Tips shown in the tip banners; each names a feature the app has.
 */
internal val dralatoTips = listOf(
    DralaToTip(Icons.Filled.LocalFireDepartment, "Tap the flame to send a burn message that is deleted once read."),
    DralaToTip(Icons.Filled.Warning, "Mark contacts as ICE to reach them all with one SOS."),
    DralaToTip(Icons.Filled.Hub, "Relay hub mode turns this phone into a relay for messages of others."),
    DralaToTip(Icons.Filled.Group, "Create a group to talk with several contacts at once."),
)

/**
 * Messages tab: the conversation list (contacts and groups, newest first) with a message search,
 * or the open 1:1 conversation when one is selected.
 */
@Composable
fun MessagesScreen(
    viewModel: DralatoViewModel,
    tipsEnabled: Boolean,
    currentFontSize: String,
    onGroupClick: (GroupEntity, String?) -> Unit,
    onContactProfile: (ContactEntity) -> Unit,
    isRelayHubMode: Boolean,
    isAppLocked: Boolean,
) {
    val selectedContact by viewModel.selectedContact.collectAsState()
    selectedContact?.let { contact ->
        // Closing the conversation clears the selection, which already brings the list back.
        ConversationScreen(contact, viewModel, currentFontSize, isRelayHubMode, isAppLocked, {}, onContactProfile)
        return
    }

    val contacts by viewModel.contacts.collectAsState(initial = null)
    val groups by viewModel.groupChats.collectAsState()
    val currentTime = viewModel.currentTimeFlow.collectAsState()
    val scope = rememberCoroutineScope()

    val searchQuery = remember { mutableStateOf("") }
    val searchResults = remember { mutableStateOf<List<DralatoViewModel.SearchResult>>(emptyList()) }
    val displayLimit = remember { mutableStateOf(20) }
    val query = searchQuery.value
    if (query.isNotBlank()) {
        LaunchedEffect(query) { ContactListForMessagingSearch(viewModel, query, searchResults)(this) }
    }

    val contactList = contacts ?: emptyList()
    val groupList = groups ?: emptyList()
    val contactLastMessages = remember(contactList) {
        contactList.associate { it.publicKey to viewModel.getLastMessageFlow(it.publicKey) }
    }
    val groupLastMessages = remember(groupList) {
        groupList.associate { it.groupPublicKey to viewModel.getLastGroupChatMessageFlow(it.groupPublicKey) }
    }
    // Last message time per conversation key, filled while the list is shown.
    val lastTimestamps = remember { mutableStateMapOf<String, Long>() }
    LaunchedEffect(contactLastMessages, groupLastMessages) {
        contactLastMessages.forEach { (key, flow) ->
            launch {
                flow.collect { m -> if (m != null) lastTimestamps["contact_$key"] = m.timestamp else lastTimestamps.remove("contact_$key") }
            }
        }
        groupLastMessages.forEach { (key, flow) ->
            launch {
                flow.collect { m -> if (m != null) lastTimestamps["group_$key"] = m.timestamp else lastTimestamps.remove("group_$key") }
            }
        }
    }
    // The list is shown once every conversation's last message has loaded, so rows do not jump.
    val loadedCount = remember { mutableIntStateOf(0) }
    var listReady by remember { mutableStateOf(false) }
    LaunchedEffect(contacts, groups) {
        val c = contacts ?: return@LaunchedEffect
        val g = groups ?: return@LaunchedEffect
        loadedCount.intValue = 0
        ContactListWithGroupsPreload(c, g, contactLastMessages, loadedCount, groupLastMessages)(this)
        snapshotFlow { loadedCount.intValue }.first { it >= c.size + g.size }
        listReady = true
    }

    Column(Modifier.fillMaxSize()) {
        if (tipsEnabled) TipBanner(dralatoTips)
        OutlinedTextField(
            value = query,
            onValueChange = {
                if (it.isEmpty()) ContactListForMessagingReset(searchQuery, searchResults, displayLimit)()
                else searchQuery.value = it
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            placeholder = { Text("Search messages") },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            trailingIcon = {
                if (query.isNotEmpty()) {
                    IconButton(onClick = ContactListForMessagingReset(searchQuery, searchResults, displayLimit)) {
                        Icon(Icons.Filled.Clear, contentDescription = "Clear search")
                    }
                }
            },
            singleLine = true,
        )
        val list = (
            contactList.map { ConversationItem.Contact(it, lastTimestamps["contact_${it.publicKey}"] ?: it.dateAdded) } +
                groupList.map { ConversationItem.Group(it, lastTimestamps["group_${it.groupPublicKey}"] ?: it.createdAt) }
            ).sortedWith(ConversationItemTimestampComparator())
        when {
            query.isNotBlank() -> {
                val results = searchResults.value.sortedWith(SearchResultsByTimestampDescending())
                val displayed = results.take(displayLimit.value)
                LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                    item { with(SearchResultsCountHeader(displayed, results)) { invoke() } }
                    items(displayed.size) { i -> SearchResultItem(displayed, viewModel, currentTime, onGroupClick)(this, i) }
                    if (results.size > displayLimit.value) {
                        item { LoadMoreItem({ displayLimit.value += 20 }, results, displayLimit.value)(this) }
                    }
                }
            }
            !listReady -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            list.isEmpty() -> Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                Text(
                    "No conversations yet. Add a contact in the Contacts tab to start messaging.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            else -> LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                items(
                    list.size,
                    key = ContactListWithGroupsItemKey({ conversationItemKey(it as ConversationItem) }, list),
                    contentType = ContactListWithGroupsItemContentType(defaultItemContentType, list),
                ) { i -> ContactListWithGroupsItem(list, viewModel, onGroupClick, scope).invoke(this, i) }
            }
        }
    }
}

/**
 * Banner that cycles through the given tips, one at a time, in a shuffled order.
 */
@Composable
internal fun TipBanner(tips: List<DralaToTip>) {
    val shuffledTips = remember(tips) { tips.shuffled() }
    var index by remember { mutableIntStateOf(0) }
    LaunchedEffect(shuffledTips) {
        while (true) {
            delay(8000)
            index = (index + 1) % shuffledTips.size
        }
    }
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        AnimatedContent(index, transitionSpec = tipContentTransform, content = tipContent(shuffledTips), label = "tip")
    }
}

/** Time of a message as shown in lists: the clock time today, else the date. */
internal fun formatMessageTime(timestamp: Long, now: Long): String {
    val pattern = if (now - timestamp < 24 * 60 * 60 * 1000L) "HH:mm" else "d MMM"
    return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(timestamp))
}

/** Time of a search hit relative to now, for example "5m ago". */
internal fun formatRelativeTime(timestamp: Long, now: Long): String {
    val minutes = (now - timestamp) / 60_000
    return when {
        minutes < 1 -> "just now"
        minutes < 60 -> "${minutes}m ago"
        minutes < 24 * 60 -> "${minutes / 60}h ago"
        else -> "${minutes / (24 * 60)}d ago"
    }
}

@Composable
private fun Avatar(label: String, color: Color) {
    Box(Modifier.size(44.dp).background(color, CircleShape), contentAlignment = Alignment.Center) {
        Text(label.take(1).uppercase(), color = Color.White, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun PreviewRow(
    title: String,
    avatarColor: Color,
    preview: String,
    time: String?,
    unreadCount: androidx.compose.runtime.State<Int>,
    onClick: () -> Unit,
    trailing: @Composable () -> Unit,
) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(title, avatarColor)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    preview,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                if (time != null) Text(time, style = MaterialTheme.typography.labelSmall)
                if (unreadCount.value > 0) {
                    Box(Modifier.background(MaterialTheme.colorScheme.error, CircleShape)) {
                        UnreadBadgeContent(unreadCount)()
                    }
                }
            }
            trailing()
        }
    }
}

/**
 * A contact's row in the conversation list: name, last message, its time and the unread count.
 */
@Composable
internal fun MessagePreviewCard(contact: ContactEntity, viewModel: DralatoViewModel, onClick: () -> Unit) {
    val lastMessage by remember(contact.publicKey) { viewModel.getLastMessageFlow(contact.publicKey) }
        .collectAsState(initial = null)
    val unreadCount = remember(contact.publicKey) { viewModel.getUnreadCount(contact.publicKey) }
        .collectAsState(initial = 0)
    val now by viewModel.currentTimeFlow.collectAsState()
    val avatarColor = getAvatarColor(contact.publicKey)
    val last = lastMessage
    PreviewRow(
        title = contact.nickname ?: contact.name,
        avatarColor = avatarColor,
        preview = when {
            last == null -> "No messages yet"
            last.messageType == DralatoProtocol.MSG_TYPE_BURN_MESSAGE -> "Burn message"
            else -> last.plaintextContent ?: ""
        },
        time = last?.let { formatMessageTime(it.timestamp, now) },
        unreadCount = unreadCount,
        onClick = onClick,
    ) {
        if (contact.muted) ContactMuteIcon(contact, avatarColor)
    }
}

/**
 * A group's row in the conversation list: name, last message, its time and the unread count.
 */
@Composable
internal fun GroupChatPreviewCard(group: GroupEntity, viewModel: DralatoViewModel, onClick: () -> Unit) {
    val lastMessage by remember(group.groupPublicKey) { viewModel.getLastGroupChatMessageFlow(group.groupPublicKey) }
        .collectAsState(initial = null)
    val unreadCount = remember(group.groupPublicKey) { viewModel.getGroupUnreadCountFlow(group.groupPublicKey) }
        .collectAsState(initial = 0)
    val now by viewModel.currentTimeFlow.collectAsState()
    val last: GroupMessageEntity? = lastMessage
    PreviewRow(
        title = group.groupName,
        avatarColor = getAvatarColor(group.groupPublicKey),
        preview = when {
            last == null -> "No messages yet"
            last.messageType == DralatoProtocol.MSG_TYPE_BURN_MESSAGE -> "Burn message"
            else -> last.plaintextContent ?: ""
        },
        time = last?.let { formatMessageTime(it.timestamp, now) },
        unreadCount = unreadCount,
        onClick = onClick,
    ) {}
}

/**
 * A 1:1 message found by the search.
 */
@Composable
internal fun SearchResultCard(message: MessageEntity, contact: ContactEntity, onClick: () -> Unit, currentTimeMillis: Long) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(contact.nickname ?: contact.name, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                SearchResultSenderLabel(message)()
            }
            Text(message.plaintextContent ?: "", maxLines = 3, overflow = TextOverflow.Ellipsis)
            Text(
                formatRelativeTime(message.timestamp, currentTimeMillis),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * A group message found by the search.
 */
@Composable
internal fun GroupSearchResultCard(
    message: GroupMessageEntity,
    group: GroupEntity,
    viewModel: DralatoViewModel,
    onClick: () -> Unit,
    currentTimeMillis: Long,
) {
    val members by remember(group.groupPublicKey) { viewModel.getGroupMembersFlow(group.groupPublicKey) }
        .collectAsState(initial = emptyList())
    val sender = members.firstOrNull { it.memberPublicKey == message.senderPublicKey }?.memberDisplayName
        ?: DralatoProtocol.formatGroupIdentifier(message.senderPublicKey)
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(group.groupName, fontWeight = FontWeight.SemiBold)
            Text(sender, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
            Text(message.plaintextContent ?: "", maxLines = 3, overflow = TextOverflow.Ellipsis)
            Text(
                formatRelativeTime(message.timestamp, currentTimeMillis),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
