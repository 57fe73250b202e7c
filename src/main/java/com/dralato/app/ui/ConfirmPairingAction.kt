/*
 * Confirms the key exchange for the verification state's device, then navigates back.
 */
package com.dralato.app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConfirmPairingAction(
    private val scope: CoroutineScope,
    private val onBack: () -> Unit,
    private val viewModel: DralatoViewModel,
    private val state: PairingState.VerificationRequired,
) : () -> Unit {
    override fun invoke() {
        scope.launch { viewModel.confirmKeyExchange(state.device) }
        // Runs as soon as the coroutine is launched, before the confirmation finishes.
        onBack()
    }
}
