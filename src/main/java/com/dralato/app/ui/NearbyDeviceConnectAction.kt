/*
 * Click handler for a nearby device's connect button that either raises a warning or starts
 * connecting.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

class NearbyDeviceConnectAction(
    private val hasSuspiciousPattern: Boolean,
    private val onConnect: () -> Unit,
    private val showWarning: MutableState<Boolean>,
    private val hasBeenClicked: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (hasSuspiciousPattern) {
            // Suspicious devices only show the warning, without connecting or marking the click.
            showWarning.value = true
        } else {
            hasBeenClicked.value = true
            onConnect()
        }
    }
}
