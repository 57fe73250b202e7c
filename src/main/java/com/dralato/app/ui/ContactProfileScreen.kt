package com.dralato.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dralato.app.database.ContactEntity
import com.dralato.app.database.GroupEntity

/**
 * A contact's profile: nickname and notes, mute and ICE switches, the groups shared with the
 * contact, and removal.
 */
@Composable
fun ContactProfileScreen(
    contact: ContactEntity,
    viewModel: DralatoViewModel,
    onBack: () -> Unit,
    onOpenGroup: (GroupEntity) -> Unit,
    isAppLocked: Boolean,
    achievementsHidden: Boolean,
) {
    val current by remember(contact.publicKey) { viewModel.getContactFlow(contact.publicKey) }
        .collectAsState(initial = contact)
    // After removal the flow answers null; the screen keeps showing the contact it was opened with.
    val shown = current ?: contact
    val nickname = remember(contact.publicKey) { mutableStateOf(contact.nickname ?: "") }
    val notes = remember(contact.publicKey) { mutableStateOf(contact.notes ?: "") }
    val isMuted = remember(contact.publicKey) { mutableStateOf(contact.muted) }
    val isICE = remember(contact.publicKey) { mutableStateOf(contact.isICE) }
    val sharedGroups by remember(contact.publicKey) { viewModel.getSharedGroupsWithContact(contact.publicKey) }
        .collectAsState(initial = emptyList())
    val showRemoveDialog = remember { mutableStateOf(false) }
    BackHandler(onBack = onBack)

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ContactScreensBackButtonIcon)
            Text(shown.nickname ?: shown.name, style = MaterialTheme.typography.titleLarge)
        }
        Text("Username: ${shown.name}", style = MaterialTheme.typography.bodyMedium)

        OutlinedTextField(
            value = nickname.value,
            onValueChange = NicknameInput(nickname),
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nickname") },
            supportingText = { NicknameCounter(nickname).Content() },
            singleLine = true,
        )
        OutlinedTextField(
            value = notes.value,
            onValueChange = NotesInput(notes),
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Notes") },
            supportingText = { NotesCounter(notes).Content() },
            minLines = 3,
        )
        Button(
            onClick = {
                viewModel.updateContactNickname(contact.publicKey, nickname.value.ifBlank { null })
                viewModel.updateContactNotes(contact.publicKey, notes.value.ifBlank { null })
            },
        ) { Text("Save") }

        SwitchRow("Mute notifications") {
            Switch(checked = isMuted.value, onCheckedChange = ContactMuteToggle(viewModel, contact, isMuted))
        }
        SwitchRow("ICE contact (receives your SOS)") {
            Switch(checked = isICE.value, onCheckedChange = ContactIceToggle(viewModel, contact, isICE))
        }

        if (sharedGroups.isNotEmpty()) {
            Text("Shared groups", style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
            sharedGroups.forEach { group ->
                Card(onClick = { onOpenGroup(group) }, modifier = Modifier.fillMaxWidth()) {
                    Text(group.groupName, Modifier.padding(12.dp))
                }
            }
        }

        Button(
            onClick = ShowRemoveDialog(showRemoveDialog),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
        ) { Text("Remove contact") }
    }

    if (showRemoveDialog.value) {
        SecureAlertDialog(
            isAppLocked,
            onDismissRequest = { showRemoveDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showRemoveDialog.value = false
                    viewModel.removeContact(contact.publicKey)
                    onBack()
                }) { Text("Remove") }
            },
            dismissButton = { TextButton(onClick = { showRemoveDialog.value = false }) { Text("Cancel") } },
            title = { Text("Remove contact?") },
            text = { Text("${shown.nickname ?: shown.name} is removed from your contacts.") },
        )
    }
}

@Composable
private fun SwitchRow(label: String, switch: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        switch()
    }
}
