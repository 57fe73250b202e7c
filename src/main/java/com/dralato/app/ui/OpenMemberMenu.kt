package com.dralato.app.ui

import androidx.compose.runtime.MutableState

/**
 * Sets the flag that shows the member's dropdown menu.
 */
internal class OpenMemberMenu(
    private val showMemberMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { showMemberMenu.value = true }
}
