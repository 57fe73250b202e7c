/*
 * Click handler that only sets the shared send-mode Learn More flag to true.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class SendModeLearnMoreOnClick(
    private val showSendModeLearnMore: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { showSendModeLearnMore.value = true }
}
