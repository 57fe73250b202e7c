/*
 * Callback that shares the showcase with one fixed contact and then closes the share picker.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.database.ContactEntity

internal class ShareShowcaseAction(
    private val onShareShowcaseToContact: (ContactEntity) -> Unit,
    private val contact: ContactEntity,
    private val showShowcaseSharePicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onShareShowcaseToContact(contact)
        // The flag is reset only after the share callback returns, so the picker hides once a
        // contact is chosen.
        showShowcaseSharePicker.value = false
    }
}
