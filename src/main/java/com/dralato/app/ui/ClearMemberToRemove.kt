/*
 * Callable that resets memberToRemove to null, clearing the member chosen for removal.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class ClearMemberToRemove(
    private val memberToRemove: MutableState<com.dralato.app.database.GroupMembershipEntity?>
) : () -> Unit {
    override fun invoke() { memberToRemove.value = null }
}
