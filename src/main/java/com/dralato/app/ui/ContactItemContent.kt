/*
 * Renders one lazy-list row by looking up the contact at the given index and drawing its card.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dralato.app.database.ContactEntity

internal class ContactItemContent(
    private val items: List<ContactEntity>,
    private val viewModel: DralatoViewModel,
    private val onContactProfile: (ContactEntity) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, since an out-of-range index throws.
        val contact = items[index]
        ContactCard(contact, viewModel, { onContactProfile(contact) })
    }
}
