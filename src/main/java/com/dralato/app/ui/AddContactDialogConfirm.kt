/*
 * Confirms the key exchange for the verification state's device, then dismisses the dialog.
 */
package com.dralato.app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AddContactDialogConfirm(
    private val scope: CoroutineScope,
    private val onDismiss: () -> Unit,
    private val viewModel: DralatoViewModel,
    private val state: PairingState.VerificationRequired,
) : () -> Unit {
    override fun invoke() {
        scope.launch { viewModel.confirmKeyExchange(state.device) }
        // Runs right after the coroutine is launched, without waiting for the confirmation to
        // finish.
        onDismiss()
    }
}
