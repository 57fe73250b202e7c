/*
 * Runs as a Switch callback: the preference is saved before the Compose state changes, and
 * onRelayHubModeChanged runs last, so both are already updated when it fires.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.util.StatKey
import com.dralato.app.util.StatsManager
import com.dralato.app.util.UserPreferences

// Toggle handler for relay hub mode; on switch-off the accumulated uptime is added to the stats.
internal class RelayHubModeChanged(
    private val statsManager: StatsManager?,
    private val userPrefs: UserPreferences,
    private val onRelayHubModeChanged: () -> Unit,
    private val relayHubModeState: MutableState<Boolean>
) : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        if (!value) {
            // With a null statsManager the argument is never evaluated, so stored uptime stays
            // unconsumed.
            statsManager?.increment(
                StatKey.TOTAL_RELAY_UPTIME_SECONDS,
                userPrefs.consumeRelayHubUptimeSeconds()
            )
        }
        userPrefs.setRelayHubModeEnabled(value)
        relayHubModeState.value = value
        onRelayHubModeChanged()
    }
}
