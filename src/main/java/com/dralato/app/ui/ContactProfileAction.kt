/*
 * Binds one contact to a profile callback, yielding a no-argument action that passes that contact
 * to it.
 */
package com.dralato.app.ui

import com.dralato.app.database.ContactEntity

internal class ContactProfileAction(
    private val onContactProfile: (ContactEntity) -> Unit,
    private val contact: ContactEntity,
) : () -> Unit {
    override fun invoke() = onContactProfile(contact)
}
