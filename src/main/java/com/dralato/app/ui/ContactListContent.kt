/*
 * Adds one clickable row per contact to a lazy list. Each row shows the contact's display name
 * beside a circular avatar that holds its first letter, coloured from the contact's public key.
 * Tapping a row starts a coroutine in the given scope. It creates a challenge of the fixed game
 * type, sends it to that contact, then closes the picker and clears the selected game type. Both
 * states belong to the caller and are changed only here, after the send.
 */
package com.dralato.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dralato.app.database.ContactEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ContactListContent(
    private val nonBlockedContacts: List<ContactEntity>,
    private val scope: CoroutineScope,
    private val viewModel: DralatoViewModel,
    private val gameType: String,
    private val showContactPickerState: MutableState<Boolean>,
    private val selectedGameTypeState: MutableState<String?>,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // Rows are keyed by publicKey, so each contact in the list must have a distinct key,
        // because Compose rejects duplicate item keys.
        listScope.items(
            nonBlockedContacts,
            key = { it.publicKey },
        ) { contact ->
            ListItem(
                headlineContent = { Text(contact.nickname ?: contact.name) },
                leadingContent = {
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(getAvatarColor(contact.publicKey)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The nickname wins over the name, so a null nickname with name "ana"
                        // shows "A". An empty name leaves the circle blank.
                        Text(
                            text = (contact.nickname ?: contact.name).take(1).uppercase(),
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                },
                modifier = Modifier.clickable {
                    // The picker is reset only after both calls return, so if either call throws,
                    // the picker stays open with its game type still set.
                    scope.launch {
                        // Only the second part of the returned pair is sent to the contact.
                        val challenge = viewModel.gameManager.createChallenge(gameType, contact.publicKey)
                        viewModel.sendGameMessage(contact.publicKey, challenge.second)
                        showContactPickerState.value = false
                        selectedGameTypeState.value = null
                    }
                },
            )
        }
    }
}
