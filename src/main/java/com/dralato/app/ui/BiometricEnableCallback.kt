/*
 * Authentication callback that, only on success, turns biometric unlock on in both the saved
 * preferences and the Compose state.
 */
package com.dralato.app.ui

import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.MutableState
import com.dralato.app.util.UserPreferences

class BiometricEnableCallback(
    private val userPrefs: UserPreferences,
    private val biometricEnabledState: MutableState<Boolean>,
) : BiometricPrompt.AuthenticationCallback() {
    /**
     * Failures and errors keep the base class's empty handlers, so nothing changes.
     */
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        userPrefs.isBiometricEnabled = true
        biometricEnabledState.value = true
    }
}
