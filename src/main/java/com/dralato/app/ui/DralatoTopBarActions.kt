/*
 * Draws the top bar's trailing actions left to right: at most one relay hub button, an optional
 * SOS button, then the peer health bars and the network status indicator. The row reads each state
 * during composition, so it redraws when relay mode, charging, the overnight window or the SOS
 * settings change.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class DralatoTopBarActions(
    private val showRelayHubStats: MutableState<Boolean>,
    private val onStartOvernightRelayHub: () -> Unit,
    private val showSOSConfirmDialog: MutableState<Boolean>,
    private val viewModel: DralatoViewModel,
    private val isRelayHubMode: MutableState<Boolean>,
    private val overnightRelayHubEnabled: MutableState<Boolean>,
    private val isCharging: MutableState<Boolean>,
    private val isWithinOvernightWindow: MutableState<Boolean>,
    private val sosEnabled: MutableState<Boolean>,
    private val iceContactCount: State<Int>,
) {
    @Composable
    operator fun invoke(p1: RowScope) {
        // Relay hub button
        if (isRelayHubMode.value) {
            // This branch wins whenever relay hub mode is on, so the Hub and Start buttons never
            // appear together.
            TextButton(onClick = DralatoAppOpenRelayHubStatsAction(showRelayHubStats)) { Text("Hub") }
        } else if (overnightRelayHubEnabled.value && isCharging.value && isWithinOvernightWindow.value)  {
            // Not in relay mode but should be — start it
            TextButton(onClick = onStartOvernightRelayHub) { Text("Start") }
        }
        // SOS button — only shown if emergency features + ICE contacts configured + not relay mode
        if (sosEnabled.value && iceContactCount.value > 0 && !isRelayHubMode.value) {
            // All three conditions must hold. For example, with SOS enabled but zero ICE contacts
            // the button is hidden, and relay hub mode hides it too.
            TextButton(onClick = DralatoAppShowSosConfirmDialogAction(showSOSConfirmDialog)) { Text("SOS") }
        }
        // Network status
        PeerHealthSignalBars(viewModel)
        // Leaves 8 dp between the signal bars and the status indicator, and 16 dp after the
        // indicator at the row's end.
        Spacer(Modifier.width(8.dp))
        NetworkStatusIndicator(viewModel)
        Spacer(Modifier.width(16.dp))
    }

}
