/*
 * A callable that hides the send-mode learn-more content by setting its shared flag false.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class SendModeLearnMoreDismiss(
    val showSendModeLearnMore: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { showSendModeLearnMore.value = false }
}
