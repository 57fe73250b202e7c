/*
 * Sends one chosen contact and badge to an optional share callback, then closes the share picker.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.database.ContactEntity

internal class BadgeInfoSheetShareToContact(
    private val onShareToContact: ((ContactEntity, BadgeData) -> Unit)?,
    private val contact: ContactEntity,
    private val badge: BadgeData,
    private val showSharePickerDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke(): Unit {
        onShareToContact?.invoke(contact, badge)
        // This runs even when the callback is null, so the picker always closes after a tap.
        showSharePickerDelegate.value = false
    }
}
