/*
 * Renders the contacts that may join a group as tappable rows in a lazy list, and passes the
 * tapped contact to the add callback. The class is itself a function of LazyListScope, so it can
 * stand where a lazy list's content lambda is expected. It reads the shared MutableState when it
 * runs, so replacing that state's value makes Compose rebuild the rows. Each row shows a round
 * initial badge followed by the full name.
 */
package com.dralato.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** Список контактов для добавления в группу */
internal class AddMemberDialogContactList(
    private val eligibleContacts: MutableState<List<com.dralato.app.database.ContactEntity>>,
    private val onAddMember: (com.dralato.app.database.ContactEntity) -> Unit
) : (androidx.compose.foundation.lazy.LazyListScope) -> Unit {
    /**
     * Builds one list item per contact each time the list content is composed, without changing
     * the shared state.
     */
    override fun invoke(listScope: androidx.compose.foundation.lazy.LazyListScope) {
        // Lowercasing before sorting gives case-insensitive order: "bob" and "Alice" come out as
        // "Alice", "bob". The result is a new list, and the state's own order is left as it was.
        val contacts = eligibleContacts.value.sortedBy { it.name.lowercase() }
        
        // No key is given, so rows are tracked by position. Each click handler captures the
        // contact of its own row.
        listScope.items(contacts) { contactItem ->
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = { onAddMember(contactItem) }),
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.surfaceVariant
            ) {
                Row(
                    modifier = Modifier.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Avatar placeholder
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.primary),
                        contentAlignment = Alignment.Center
                    ) {
                        // Shows the uppercased first character, so "ivan" shows "I". An empty name
                        // shows "?".
                        Text(
                            contactItem.name.firstOrNull()?.uppercase() ?: "?",
                            color = MaterialTheme.colorScheme.onPrimary,
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                    
                    // Keeps a 12dp gap between the badge and the name.
                    Spacer(modifier = Modifier.width(12.dp))
                    
                    Text(
                        contactItem.name,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
        }
    }
}
