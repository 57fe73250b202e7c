/*
 * Handles fingerprint prompt results for the lock screen. A failed match shows a retry message and
 * an error changes nothing. A success either marks the first factor done for two-factor unlock, or
 * resets the failed attempts and unlocks.
 */
package com.dralato.app.ui

import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.MutableState
import com.dralato.app.util.UserPreferences

class AppLockScreenFingerprintCallback(
    private val twoFactorEnabled: Boolean,
    private val userPrefs: UserPreferences,
    private val onUnlocked: () -> Unit,
    private val biometricVerified: MutableState<Boolean>,
    private val error: MutableState<String?>
) : BiometricPrompt.AuthenticationCallback() {

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
    }

    override fun onAuthenticationFailed() {
        error.value = "Fingerprint not recognized. Try again."
    }

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        if (twoFactorEnabled) {
            // onUnlocked is not called here, because the second check must still follow.
            biometricVerified.value = true
            error.value = null
        } else {
            userPrefs.resetFailedUnlockAttempts()
            onUnlocked.invoke()
        }
    }
}
