/*
 * Callback, identical in effect to OpenContactProfile, that stores the chosen contact as the
 * profile target and then shows the profile.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.database.ContactEntity

internal class OpenContactProfileFromList(
    private val contactProfileTarget: MutableState<ContactEntity?>,
    private val showContactProfile: MutableState<Boolean>
) : (ContactEntity) -> Unit {
    override operator fun invoke(contact: ContactEntity) {
        contactProfileTarget.value = contact
        showContactProfile.value = true
    }
}
