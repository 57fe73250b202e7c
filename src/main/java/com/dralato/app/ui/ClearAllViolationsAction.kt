/*
 * Confirms the clear-all dialog: inside the given scope it asks the view model to clear every
 * violation, then empties the shared list, zeroes the metrics and closes the dialog.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.network.PeerViolationRecord
import com.dralato.app.network.ViolationMetrics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ClearAllViolationsAction(
    private val scope: CoroutineScope,
    private val viewModel: DralatoViewModel,
    private val violationsDelegate: MutableState<List<PeerViolationRecord>>,
    private val metricsDelegate: MutableState<ViolationMetrics?>,
    private val showClearAllDialogDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            viewModel.clearAllViolations()
            violationsDelegate.value = emptyList()
            // All seven counters are zeroed locally rather than re-read from the view model.
            metricsDelegate.value = ViolationMetrics(0, 0, 0, 0, 0, 0, 0)
            showClearAllDialogDelegate.value = false
        }
    }
}
