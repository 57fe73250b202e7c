/*
 * Callback that takes a tapped contact, stores it as the profile target, and then sets the flag
 * that shows the contact profile.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.database.ContactEntity

internal class OpenContactProfile(
    private val contactProfileTarget: MutableState<ContactEntity?>,
    private val showContactProfile: MutableState<Boolean>
) : (ContactEntity) -> Unit {
    override operator fun invoke(contact: ContactEntity) {
        contactProfileTarget.value = contact
        showContactProfile.value = true
    }
}
