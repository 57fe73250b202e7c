/*
 * Shared no-op contact callback: it ignores the contact it receives and does nothing.
 */
package com.dralato.app.ui

import com.dralato.app.database.ContactEntity

internal object EmptyContactEntityCallback : (ContactEntity) -> Unit {
    override fun invoke(it: ContactEntity) = Unit
}
