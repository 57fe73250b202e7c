/*
 * Callback that raises the peer violations flag; calling it again leaves it true.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class ShowPeerViolations(
    private val showPeerViolations: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        showPeerViolations.value = true
    }
}
