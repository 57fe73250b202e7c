/*
 * Click handler that only sets the shared flag that shows the relay hub active page.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

class ShowRelayHubActivePageAction(
    private val showRelayHubActivePage: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showRelayHubActivePage.value = true
    }
}
