/*
 * Callback object usable wherever a () -> Unit is expected; each call sets the shared reliability
 * learn-more flag to false, so composables reading it recompose.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class BackgroundSettingsPageCloseReliabilityLearnMore(
    private val showBackgroundReliabilityLearnMore: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = close()

    fun close() {
        showBackgroundReliabilityLearnMore.value = false
    }
}
