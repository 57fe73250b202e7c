/*
 * Toggle callback for one contact: it stores the new ICE flag in shared state first, then in the
 * view model.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.database.ContactEntity

internal class ContactIceToggle(
    private val viewModel: DralatoViewModel,
    private val contact: ContactEntity,
    private val isICE: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        isICE.value = p1
        // The view model is given the contact's public key, not the entity.
        viewModel.updateContactIsICE(contact.publicKey, p1)
    }
}
