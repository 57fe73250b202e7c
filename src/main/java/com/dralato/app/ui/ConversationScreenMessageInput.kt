/*
 * Text-change handler for the message field. Outside relay hub mode it stores the new text and
 * saves it as the draft keyed by contact.publicKey.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.database.ContactEntity
import kotlin.jvm.internal.Lambda

internal class ConversationScreenMessageInput(
    private val isRelayHubMode: Boolean,
    private val viewModel: DralatoViewModel,
    private val contact: ContactEntity,
    private val messageText: MutableState<String>
) : Lambda<Unit>(1), (String) -> Unit {

    override fun invoke(it: String) {
        // In relay hub mode the input is dropped, so the field keeps its old text.
        if (!isRelayHubMode) {
            messageText.value = it
            viewModel.setDraftMessage(contact.publicKey, it)
        }
    }
}
