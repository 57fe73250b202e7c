/*
 * Closes the open conversation, hides the relay hub active page, then selects the Settings tab at
 * index 4 and sets the scroll target to the relay hub entry.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

class CloseRelayHubAction(
    private val viewModel: DralatoViewModel,
    private val showRelayHubActivePage: MutableState<Boolean>,
    private val selectedTab: MutableState<Int>,
    private val scrollToSetting: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        viewModel.closeConversation()
        showRelayHubActivePage.value = false
        // Navigate to Settings tab (index 4), then to Relay Hub sub-page
        selectedTab.value = 4
        scrollToSetting.value = "relay_hub"
    }
}
