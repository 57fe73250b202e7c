package com.dralato.app.ui

import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

/**
 * The Contacts tab's group button ("+ Group") with its dialogs: create a group, wait for an invite
 * ("Join Group"), and accept or decline an invite that arrives.
 */
@Composable
internal fun ContactsScreenGroupActions(viewModel: DralatoViewModel, isAppLocked: Boolean) {
    val scope = rememberCoroutineScope()
    val showChoice = remember { mutableStateOf(false) }
    val showCreateInput = remember { mutableStateOf(false) }
    val showWaitingForInvite = remember { mutableStateOf(false) }
    val groupName = remember { mutableStateOf("") }
    val isCreating = remember { mutableStateOf(false) }
    val waitingForGroupInvite by viewModel.waitingForGroupInvite.collectAsState()
    val pendingGroupInvite by viewModel.pendingGroupInvite.collectAsState()

    IconButton(onClick = { showChoice.value = true }, content = NewGroupButtonIcon)

    if (showChoice.value) {
        SecureAlertDialog(
            isAppLocked,
            onDismissRequest = { showChoice.value = false },
            confirmButton = { TextButton(onClick = OpenCreateInput(showChoice, showCreateInput)) { Text("Create Group") } },
            dismissButton = {
                TextButton(onClick = StartWaitingForInvite(viewModel, showChoice, showWaitingForInvite)) { Text("Join Group") }
            },
            title = { Text("Group") },
            text = { Text("Create a new group, or join one whose creator is nearby.") },
        )
    }
    if (showCreateInput.value) {
        SecureAlertDialog(
            isAppLocked,
            onDismissRequest = { showCreateInput.value = false },
            confirmButton = {
                Button(
                    onClick = CreateGroupSubmit(
                        onCreate = { name ->
                            scope.launch {
                                CreateGroupAction(viewModel, name, showCreateInput)()
                                isCreating.value = false
                            }
                        },
                        groupName,
                        isCreating,
                    ),
                    enabled = !isCreating.value,
                    content = { CreateGroupButtonContent(isCreating)(this) },
                )
            },
            dismissButton = { TextButton(onClick = { showCreateInput.value = false }) { Text("Cancel") } },
            title = { Text("Create Group") },
            text = {
                OutlinedTextField(
                    value = groupName.value,
                    onValueChange = UpdateGroupName(groupName),
                    label = { Text("Group name (up to 30 characters)") },
                    singleLine = true,
                )
            },
        )
    }
    // Waiting ends when an invite is accepted or declined, or with Cancel.
    if (waitingForGroupInvite && pendingGroupInvite == null) {
        SecureAlertDialog(
            isAppLocked,
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = {
                    showWaitingForInvite.value = false
                    viewModel.stopWaitingForGroupInvite()
                }) { Text("Cancel") }
            },
            title = { Text("Waiting for an invite") },
            text = { Text("Ask the group's creator to add you: group settings → 'Add member'. Stay near their device.") },
        )
    }
    pendingGroupInvite?.let { pending ->
        SecureAlertDialog(
            isAppLocked,
            onDismissRequest = {},
            confirmButton = { TextButton(onClick = { scope.launch { AcceptGroupInvite(viewModel)() } }) { Text("Accept") } },
            dismissButton = { TextButton(onClick = { viewModel.declineGroupInvite() }) { Text("Decline") } },
            title = { Text("Group invite") },
            text = { Text("${pending.inviterName} invites you to the group \"${pending.invite.groupName}\".") },
        )
    }
}
