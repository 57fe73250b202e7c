/*
 * Callback object that hides the relay hub learn-more content by setting the shared state flag to
 * false.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class BackgroundSettingsPageCloseRelayHubLearnMore(
    private val showRelayHubLearnMore: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = close()

    fun close() {
        showRelayHubLearnMore.value = false
    }
}
