/*
 * Reacts to the outcome of a biometric prompt for the app lock and logs every callback. Errors and
 * failed matches are only logged. A success either moves a two-factor unlock on to its second step
 * through the shared Compose state, or clears the failed-attempt count and calls onUnlocked.
 */
package com.dralato.app.ui

import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.MutableState
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.UserPreferences

class AppLockBiometricPromptCallback(
    private val twoFactorEnabled: Boolean,
    private val userPrefs: UserPreferences,
    private val onUnlocked: () -> Unit,
    private val biometricVerified: MutableState<Boolean>,
    private val error: MutableState<String?>
) : BiometricPrompt.AuthenticationCallback() {

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        DebugLogger.d("AppLock", "Biometric authentication ERROR: code=" + errorCode + ", message=" + errString)
    }

    override fun onAuthenticationFailed() {
        DebugLogger.d("AppLock", "Biometric authentication FAILED (fingerprint not recognized)")
    }

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        DebugLogger.d("AppLock", "Biometric authentication SUCCEEDED")
        // With two-factor on, a success only sets biometricVerified, so the screen still needs its
        // second check before onUnlocked runs.
        if (twoFactorEnabled) {
            // Step 1 passed, now require PIN/TOTP
            biometricVerified.value = true
            error.value = null
        } else {
            // No 2FA, unlock immediately
            userPrefs.resetFailedUnlockAttempts()
            onUnlocked.invoke()
        }
    }
}
