/*
 * Builds the body of the add-member dialog for one group: a title, the group name and a hint
 * banner, then either an empty-state block with a refresh button or a list of eligible contacts,
 * and a close button at the end. The choice between the two middle blocks is made from
 * eligibleContacts on each composition. The scope, viewModel, group and contact state are handed
 * on to the refresh action. The contact state and onAddMember are handed on to the list builder,
 * and onDismiss is wired to the close button.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.lazy.LazyColumn
import com.dralato.app.database.ContactEntity
import com.dralato.app.database.GroupEntity
import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything the dialog needs as constructor state. The scope and viewModel are not used
 * directly here; they are only passed on to the refresh action.
 */
internal class AddMemberDialogBody(
    private val group: GroupEntity,
    private val eligibleContacts: MutableState<List<ContactEntity>>,
    private val onAddMember: (ContactEntity) -> Unit,
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val viewModel: DralatoViewModel,
) {
    /**
     * Called like a composable function, for example AddMemberDialogBody(...)(), because the whole
     * layout lives in this operator.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text("Add Member", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))

            Text(
                "Select a contact to invite to ${group.groupName}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(4.dp))

            Surface(
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.5f),
            ) {
                Text(
                    "Only nearby contacts who chose '+ Group' → 'Join Group' are listed.",
                    modifier = Modifier.padding(8.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(16.dp))

            // Reading eligibleContacts.value during composition subscribes this body to that
            // state. When the list goes from empty to non-empty, or back, the body recomposes and
            // switches between the empty-state block and the list.
            if (eligibleContacts.value.isEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "No contacts are waiting to join. Ask them to click '+ Group' → 'Join Group' and they'll appear here.",
                        modifier = Modifier.padding(bottom = 16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The refresh action gets the same eligibleContacts holder that this body
                    // reads, along with the scope, view model and group.
                    OutlinedButton(
                        onClick = AddMemberDialogRefreshAction(scope, viewModel, group, eligibleContacts),
                        content = DiscoverySmallRefreshButtonContent,
                    )
                    Text(
                        "Tap Refresh if devices aren't appearing",
                        modifier = Modifier.padding(top = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            } else {
                // The row content comes from AddMemberDialogContactList, built from the same
                // contact state and the onAddMember callback. This branch runs only when at least
                // one contact is present.
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    content = AddMemberDialogContactList(eligibleContacts, onAddMember),
                )
            }

            Spacer(Modifier.height(16.dp))
            // This is the only place in the body where onDismiss is called. The button sits at the
            // right end of the column.
            Button(onClick = { onDismiss() }, modifier = Modifier.align(Alignment.End), content = AddMemberDialogCloseButtonLabel)
        }
    }
}
