/*
 * Invoked as a callback, it sets to true the shared flag that shows the Relay Hub stats.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

/** Opens the Relay Hub stats. */
internal class DralatoAppOpenRelayHubStatsAction(
    private val showRelayHubStatsDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showRelayHubStatsDelegate.value = true
    }

}
