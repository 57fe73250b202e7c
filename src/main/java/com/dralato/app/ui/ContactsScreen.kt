package com.dralato.app.ui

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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material3.Badge
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dralato.app.database.ContactEntity
import com.dralato.app.database.GroupEntity
import com.dralato.app.database.GroupMessageEntity

/**
 * Contacts tab: the groups and the contacts, with a button to add a contact.
 */
@Composable
fun ContactsScreen(
    viewModel: DralatoViewModel,
    tipsEnabled: Boolean,
    onGroupClick: (GroupEntity) -> Unit,
    onContactProfile: (ContactEntity) -> Unit,
    onAddContact: () -> Unit,
    isAppLocked: Boolean,
) {
    val contacts = viewModel.contacts.collectAsState(initial = emptyList()).value
    val groupChats by viewModel.groupChats.collectAsState()
    val groups = groupChats ?: emptyList()

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.End) {
            ContactsScreenGroupActions(viewModel, isAppLocked)
            IconButton(onClick = onAddContact, content = AddContactButtonIcon)
        }
        if (tipsEnabled) TipBanner(dralatoTips)
        if (contacts.isEmpty() && groups.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                Text(
                    "No contacts yet. Tap + to pair with a nearby device.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                if (groups.isNotEmpty()) {
                    item { SectionHeader("Groups") }
                    items(groups.size) { i -> GroupItemContent(groups, onGroupClick, viewModel)(this, i) }
                }
                if (contacts.isNotEmpty()) {
                    item { SectionHeader("Contacts") }
                    items(contacts.size) { i -> ContactItemContent(contacts, viewModel, onContactProfile)(this, i) }
                }
            }
        }
    }
}

@Composable
private fun SectionHeader(title: String) {
    Text(
        title,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

@Composable
private fun AvatarCircle(label: String, color: Color) {
    Box(Modifier.size(44.dp).background(color, CircleShape), contentAlignment = Alignment.Center) {
        Text(label.take(1).uppercase(), color = Color.White, fontWeight = FontWeight.Bold)
    }
}

/**
 * A contact in the Contacts tab: avatar, name, ICE marker and mute button; a tap opens the profile.
 */
@Composable
internal fun ContactCard(contact: ContactEntity, viewModel: DralatoViewModel, onProfileClick: () -> Unit) {
    val avatarColor = getAvatarColor(contact.publicKey)
    val displayName = contact.nickname ?: contact.name
    Card(onClick = onProfileClick, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            AvatarCircle(displayName, avatarColor)
            Spacer(Modifier.width(12.dp))
            Text(displayName, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (contact.isICE) {
                Icon(Icons.Filled.LocalHospital, contentDescription = "ICE contact", tint = MaterialTheme.colorScheme.error)
            }
            IconButton(onClick = ToggleContactMutedAction(viewModel, contact)) { ContactMuteIcon(contact, avatarColor) }
        }
    }
}

/**
 * A group in the Contacts tab: name, last message, unread badge and mute button.
 */
@Composable
internal fun GroupCard(group: GroupEntity, onClick: () -> Unit, viewModel: DralatoViewModel) {
    val unreadCount = remember { mutableStateOf(0) }
    val lastMessage = remember { mutableStateOf<GroupMessageEntity?>(null) }
    LaunchedEffect(group) { loadGroupCardState(viewModel, group, unreadCount, lastMessage) }
    val avatarColor = getAvatarColor(group.groupPublicKey)
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            AvatarCircle(group.groupName, avatarColor)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(group.groupName, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                lastMessage.value?.let {
                    Text(
                        it.plaintextContent ?: "",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            if (unreadCount.value > 0) {
                Badge { with(GroupCardBadgeContent(unreadCount)) { invoke() } }
            }
            IconButton(onClick = GroupCardMuteAction(viewModel, group)) { GroupCardMuteIcon(group, avatarColor)() }
        }
    }
}
