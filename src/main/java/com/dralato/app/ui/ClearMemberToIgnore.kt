/*
 * Callable that resets memberToIgnore to null, clearing the member chosen for ignoring.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class ClearMemberToIgnore(
    private val memberToIgnore: MutableState<com.dralato.app.database.GroupMembershipEntity?>
) : () -> Unit {
    override fun invoke() { memberToIgnore.value = null }
}
