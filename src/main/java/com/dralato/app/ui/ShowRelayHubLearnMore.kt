/*
 * Click handler that sets the Learn More flag to true; nothing here clears it.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class ShowRelayHubLearnMore(
    private val showRelayHubLearnMoreState: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showRelayHubLearnMoreState.value = true
    }
}
