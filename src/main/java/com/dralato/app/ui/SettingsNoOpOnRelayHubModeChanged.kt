/*
 * Stateless placeholder for relay hub mode changes; invoking it does nothing.
 */
package com.dralato.app.ui

internal object SettingsNoOpOnRelayHubModeChanged : () -> Unit {
    override fun invoke() {
    }
}
