/*
 * Leaves the choice view, shows the waiting-for-invite view, then asks the view model to start
 * waiting for a group invite.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class StartWaitingForInvite(
    private val viewModel: DralatoViewModel,
    private val showChoice: MutableState<Boolean>,
    private val showWaitingForInvite: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showChoice.value = false
        showWaitingForInvite.value = true
        viewModel.startWaitingForGroupInvite()
    }
}
