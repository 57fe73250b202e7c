/*
 * Callable that hides the member menu by setting showMemberMenu to false.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class CloseMemberMenu(
    private val showMemberMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { showMemberMenu.value = false }
}
