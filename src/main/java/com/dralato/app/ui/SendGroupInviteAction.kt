/*
 * Sends a group invite to a contact, then posts a group system message whose text and type depend
 * on whether the creator removed that contact earlier. The removal check asks the view model about
 * the short hash of the contact's public key. An IllegalStateException from any of these steps
 * closes the dialog and shows its message, or a fallback, in a snackbar; other exceptions reach
 * the caller.
 */
package com.dralato.app.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.dralato.app.database.ContactEntity
import com.dralato.app.database.GroupEntity
import kotlinx.coroutines.CoroutineScope

class SendGroupInviteAction(
    private val viewModel: DralatoViewModel,
    private val group: GroupEntity,
    private val contact: ContactEntity,
    private val snackbarHostState: SnackbarHostState,
    private val showAddMemberDialog: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    public override suspend fun invoke(scope: CoroutineScope) {
        var error: String?
        try {
            this@SendGroupInviteAction.viewModel.sendGroupInvite(this@SendGroupInviteAction.group.groupPublicKey, this@SendGroupInviteAction.contact.publicKey, this@SendGroupInviteAction.contact.name)
            val shortHash: String = com.dralato.app.protocol.DralatoProtocol.getShortHash(this@SendGroupInviteAction.contact.publicKey)
            // The check runs after the invite is sent and uses the short hash, while the re-add
            // call below takes the full public key.
            val isReAdd: Boolean = this@SendGroupInviteAction.viewModel.isGroupMemberRemovedByCreator(this@SendGroupInviteAction.group.groupPublicKey, shortHash)
            val systemContent: String
            // A member the creator removed earlier is re-added rather than added anew
            if (isReAdd) {
                this@SendGroupInviteAction.viewModel.reAddGroupMemberByCreator(this@SendGroupInviteAction.group.groupPublicKey, this@SendGroupInviteAction.contact.publicKey)
            }
            if (isReAdd) systemContent = com.dralato.app.protocol.DralatoProtocol.formatMemberReAddedMessage(this@SendGroupInviteAction.contact.name)
            else systemContent = com.dralato.app.protocol.DralatoProtocol.formatMemberAddedMessage(this@SendGroupInviteAction.contact.name)
            // Example: a contact removed earlier gets the re-added text and type
            // "GROUP-MEMBER-READDED"; a new contact gets the added text and "GROUP-MEMBER-ADDED".
            val systemMsgType: String = if (isReAdd) "GROUP-MEMBER-READDED" else "GROUP-MEMBER-ADDED"
            this@SendGroupInviteAction.viewModel.sendGroupSystemMessage(this@SendGroupInviteAction.group.groupPublicKey, systemContent, systemMsgType)
            // Both the success path and the failure path close the add-member dialog before the
            // snackbar suspends.
            this@SendGroupInviteAction.showAddMemberDialog.value = false
            this@SendGroupInviteAction.snackbarHostState.showSnackbar("Group invite sent to ${this@SendGroupInviteAction.contact.name}", duration = androidx.compose.material3.SnackbarDuration.Short)
        } catch (e: java.lang.IllegalStateException) {
            error = e.message
            this@SendGroupInviteAction.showAddMemberDialog.value = false
            // A fixed text is shown when the exception carries no message.
            this@SendGroupInviteAction.snackbarHostState.showSnackbar(error ?: "Failed to send invite", duration = androidx.compose.material3.SnackbarDuration.Short)
        }
    }
}
