/*
 * Restarts discovery and then reloads the group's invite-eligible contacts into the state the
 * contact list reads.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.database.ContactEntity
import com.dralato.app.database.GroupEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Refresh action: перезапуск discovery и обновление списка контактов */
internal class AddMemberDialogRefreshAction(
    private val scope: CoroutineScope,
    private val viewModel: DralatoViewModel,
    private val group: GroupEntity,
    private val eligibleContacts: MutableState<List<ContactEntity>>
) : () -> Unit {
    override fun invoke() {
        // Runs in the caller's scope, so if that scope is cancelled during the pause, the list is
        // never updated.
        scope.launch {
            viewModel.refreshDiscovery()
            // Waits one second so discovery has time to find contacts before the query.
            delay(1000)
            val contacts = viewModel.getContactsForGroupInvite(group.groupPublicKey)
            // Replaces the whole list, so the rows rebuild.
            eligibleContacts.value = contacts
        }
    }
}
