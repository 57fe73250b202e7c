package com.dralato.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.dralato.app.database.ContactEntity
import com.dralato.app.database.GroupEntity
import com.dralato.app.database.GroupMembershipEntity
import com.dralato.app.protocol.DralatoProtocol
import kotlinx.coroutines.launch

/**
 * Settings of one group: rename, mute, the creator heartbeat, the member list with ignore and
 * remove, adding a member, and leaving or deleting the group.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupManagementScreen(
    group: GroupEntity,
    members: List<GroupMembershipEntity>,
    contacts: List<ContactEntity>,
    viewModel: DralatoViewModel,
    onBack: () -> Unit,
    isAppLocked: Boolean,
    achievementsHidden: Boolean,
) {
    val scope = rememberCoroutineScope()
    val showDeleteConfirmDialog = remember { mutableStateOf(false) }
    val showLeaveConfirmDialog = remember { mutableStateOf(false) }
    val showAddMemberDialog = remember { mutableStateOf(false) }
    val showEditNameDialog = remember { mutableStateOf(false) }
    val newName = remember { mutableStateOf(group.groupName) }
    val memberToIgnore = remember { mutableStateOf<GroupMembershipEntity?>(null) }
    val memberToRemove = remember { mutableStateOf<GroupMembershipEntity?>(null) }
    val heartbeatEnabled = remember(group.groupPublicKey) { mutableStateOf(group.creatorHeartbeatEnabled) }
    val eligibleContacts = remember { mutableStateOf<List<ContactEntity>>(emptyList()) }
    val snackbarHostState = remember { SnackbarHostState() }
    // The stored group, so the mute button shows (and flips) the current value.
    val storedGroup by remember(group.groupPublicKey) { viewModel.getGroupFlow(group.groupPublicKey) }
        .collectAsState(initial = group)
    val shownGroup = storedGroup ?: group
    val ignored by remember(group.groupPublicKey) { viewModel.getIgnoredGroupMembersFlow(group.groupPublicKey) }
        .collectAsState(initial = emptyList())
    val ignoredKeys = ignored.map { it.ignoredMemberPublicKey }.toSet()
    val myPublicKey = viewModel.getMyPublicKey()

    fun nameOf(member: GroupMembershipEntity): String {
        val contact = contacts.find { it.publicKey == member.memberPublicKey }
        return contact?.let { it.nickname ?: it.name }
            ?: member.memberDisplayName ?: DralatoProtocol.formatGroupIdentifier(member.memberPublicKey)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Group settings") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            item {
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        shownGroup.groupName,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f),
                    )
                    IconButton(onClick = {
                        newName.value = shownGroup.groupName
                        showEditNameDialog.value = true
                    }) { Icon(Icons.Filled.Edit, contentDescription = "Rename group") }
                    IconButton(onClick = GroupCardMuteAction(viewModel, shownGroup)) { GroupCardMuteIcon(shownGroup, MaterialTheme.colorScheme.primary)() }
                }
            }
            if (group.isCreator) {
                item {
                    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("Creator heartbeat", style = MaterialTheme.typography.titleSmall)
                            Text(
                                "Members pause sending when you have not been heard from for more than 7 days",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        Switch(
                            checked = heartbeatEnabled.value,
                            onCheckedChange = HeartbeatToggleCallback(viewModel, group, heartbeatEnabled),
                        )
                    }
                }
            }
            item {
                Text(
                    "Members (${members.size})",
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(vertical = 8.dp),
                )
            }
            val sortedMembers = members.sortedWith(MemberDisplayNameComparator())
            items(sortedMembers.size) { i ->
                val member = sortedMembers[i]
                val isMe = member.memberPublicKey == myPublicKey
                val showMemberMenu = remember(member.memberPublicKey) { mutableStateOf(false) }
                Card(onClick = MemberCardNoOp, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(if (isMe) "${nameOf(member)} (you)" else nameOf(member), fontWeight = FontWeight.SemiBold)
                            if (member.memberPublicKey == group.creatorPublicKey) {
                                Text("creator", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                            }
                        }
                        if (!isMe) {
                            if (member.memberPublicKey in ignoredKeys) {
                                TextButton(onClick = {
                                    scope.launch { UnignoreMemberEffect(viewModel, group, member, snackbarHostState)() }
                                }) { Text("Unignore") }
                            }
                            Box {
                                IconButton(onClick = OpenMemberMenu(showMemberMenu)) {
                                    Icon(Icons.Filled.MoreVert, contentDescription = "Member options")
                                }
                                DropdownMenu(expanded = showMemberMenu.value, onDismissRequest = CloseMemberMenu(showMemberMenu)) {
                                    MemberMenuItems(
                                        showMemberMenu,
                                        onIgnore = IgnoreMemberAction(member, memberToIgnore),
                                        group,
                                        onRemove = MarkMemberForRemovalAction(member, viewModel, memberToRemove),
                                    )
                                }
                            }
                        }
                    }
                }
            }
            item {
                Column(Modifier.fillMaxWidth().padding(vertical = 16.dp)) {
                    if (group.isCreator) {
                        OutlinedButton(onClick = ShowAddMemberDialogAction(showAddMemberDialog), modifier = Modifier.fillMaxWidth()) {
                            Text("Add member")
                        }
                        Button(
                            onClick = ShowDeleteConfirmAction(showDeleteConfirmDialog),
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                        ) { Text("Delete group") }
                    } else {
                        Button(
                            onClick = ShowLeaveConfirmAction(showLeaveConfirmDialog),
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                        ) { Text("Leave group") }
                    }
                }
            }
        }
    }

    if (showEditNameDialog.value) {
        SecureAlertDialog(
            isAppLocked,
            onDismissRequest = { showEditNameDialog.value = false },
            confirmButton = {
                TextButton(
                    onClick = EditGroupNameSaveAction(
                        onSave = { name -> scope.launch { UpdateGroupNameAction(viewModel, group, name, showEditNameDialog)(this) } },
                        newName,
                    ),
                ) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { showEditNameDialog.value = false }) { Text("Cancel") } },
            title = { Text("Rename group") },
            text = {
                OutlinedTextField(
                    value = newName.value,
                    onValueChange = EditGroupNameChangeHandler(newName),
                    singleLine = true,
                    supportingText = { EditGroupNameCounter(newName)() },
                )
            },
        )
    }
    if (showDeleteConfirmDialog.value) {
        SecureAlertDialog(
            isAppLocked,
            onDismissRequest = HideDeleteConfirmAction(showDeleteConfirmDialog),
            confirmButton = {
                TextButton(onClick = DeleteGroupAction(viewModel, group, onBack, showDeleteConfirmDialog)) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = HideDeleteConfirmAction(showDeleteConfirmDialog)) { Text("Cancel") } },
            title = { Text("Delete group?") },
            text = { Text("The group is deleted for every member.") },
        )
    }
    if (showLeaveConfirmDialog.value) {
        SecureAlertDialog(
            isAppLocked,
            onDismissRequest = HideLeaveConfirmAction(showLeaveConfirmDialog),
            confirmButton = {
                TextButton(onClick = LeaveGroupAction(viewModel, group, onBack, showLeaveConfirmDialog)) { Text("Leave") }
            },
            dismissButton = { TextButton(onClick = HideLeaveConfirmAction(showLeaveConfirmDialog)) { Text("Cancel") } },
            title = { Text("Leave group?") },
            text = { Text("The group and its messages are removed from this device.") },
        )
    }
    memberToIgnore.value?.let { member ->
        SecureAlertDialog(
            isAppLocked,
            onDismissRequest = ClearMemberToIgnore(memberToIgnore),
            confirmButton = {
                TextButton(onClick = ConfirmIgnoreMemberAction(scope, viewModel, group, member, snackbarHostState, memberToIgnore)) {
                    Text("Ignore")
                }
            },
            dismissButton = { TextButton(onClick = ClearMemberToIgnore(memberToIgnore)) { Text("Cancel") } },
            title = { Text("Ignore ${nameOf(member)}?") },
            text = { Text("Their messages in this group are hidden on this device.") },
        )
    }
    memberToRemove.value?.let { member ->
        SecureAlertDialog(
            isAppLocked,
            onDismissRequest = ClearMemberToRemove(memberToRemove),
            confirmButton = {
                TextButton(onClick = RemoveMemberAction(scope, viewModel, group, member, snackbarHostState, memberToRemove)) {
                    Text("Remove")
                }
            },
            dismissButton = { TextButton(onClick = ClearMemberToRemove(memberToRemove)) { Text("Cancel") } },
            title = { Text("Remove ${nameOf(member)}?") },
            text = { Text("They are removed from the group for every member.") },
        )
    }
    if (showAddMemberDialog.value) {
        LaunchedEffect(Unit) {
            viewModel.startDiscoveryForGroupInvite()
            eligibleContacts.value = viewModel.getContactsForGroupInvite(group.groupPublicKey)
        }
        DisposableEffect(Unit) { AddMemberDialogDiscoveryStop(viewModel) }
        if (!isAppLocked) {
            Dialog(onDismissRequest = { showAddMemberDialog.value = false }) {
                Surface(shape = RoundedCornerShape(16.dp)) {
                    AddMemberDialogBody(
                        group,
                        eligibleContacts,
                        onAddMember = { contact ->
                            scope.launch { SendGroupInviteAction(viewModel, group, contact, snackbarHostState, showAddMemberDialog)(this) }
                        },
                        onDismiss = { showAddMemberDialog.value = false },
                        scope,
                        viewModel,
                    )()
                }
            }
        }
    }
}
