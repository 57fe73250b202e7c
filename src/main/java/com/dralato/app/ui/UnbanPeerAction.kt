/*
 * Unbans one peer by key inside the given coroutine scope. It then reloads the full violation list
 * and metrics from the view model and resets the selected peer to null.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.network.PeerViolationRecord
import com.dralato.app.network.ViolationMetrics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UnbanPeerAction(
    private val scope: CoroutineScope,
    private val viewModel: DralatoViewModel,
    private val peerKey: String,
    private val violationsDelegate: MutableState<List<PeerViolationRecord>>,
    private val metricsDelegate: MutableState<ViolationMetrics?>,
    private val peerToClearDelegate: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            viewModel.unbanPeer(peerKey)
            // Reloading comes after the unban call, so the shown data can include that peer's
            // change.
            violationsDelegate.value = viewModel.getAllViolationRecords()
            metricsDelegate.value = viewModel.getViolationMetrics()
            peerToClearDelegate.value = null
        }
    }
}
