/*
 * Toggles a contact's mute setting through the view model, keyed by the contact's public key.
 */
package com.dralato.app.ui

import com.dralato.app.database.ContactEntity

internal class ToggleContactMutedAction(
    private val viewModel: DralatoViewModel,
    private val contact: ContactEntity,
) : () -> Unit {
    /**
     * Sends the negation of the muted value captured at construction, so false becomes true.
     */
    override fun invoke() =
        viewModel.updateContactMuted(contact.publicKey, !contact.muted)
}
