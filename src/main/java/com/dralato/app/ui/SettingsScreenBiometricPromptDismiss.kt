/*
 * Dismiss callback that hides the biometric enable prompt by setting the shared state flag to
 * false.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

class SettingsScreenBiometricPromptDismiss(
    private val showEnableBiometricPrompt: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showEnableBiometricPrompt.value = false
    }
}
