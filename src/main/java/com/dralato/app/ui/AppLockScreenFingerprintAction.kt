/*
 * Starts the fingerprint prompt for the lock screen and wires in an
 * AppLockScreenFingerprintCallback that shares the screen's state and unlock action. The prompt's
 * title and subtitle depend on whether two-factor unlock is on.
 */
package com.dralato.app.ui

import android.content.Context
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.dralato.app.util.UserPreferences
import java.util.concurrent.Executor

internal class AppLockScreenFingerprintAction(
    private val context: Context,
    private val twoFactorEnabled: Boolean,
    private val userPrefs: UserPreferences,
    private val onUnlocked: () -> Unit,
    private val biometricVerified: MutableState<Boolean>,
    private val error: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        // BiometricPrompt needs a FragmentActivity, so with any other context this action does
        // nothing.
        val activity = context as? FragmentActivity

        if (activity != null) {

            // The main executor delivers the callbacks on the main thread, where they write the
            // Compose state.
            val executor: Executor = ContextCompat.getMainExecutor(context)

            val callback = AppLockScreenFingerprintCallback(twoFactorEnabled, userPrefs, onUnlocked, biometricVerified, error)

            val biometricPrompt = BiometricPrompt(activity, executor, callback)

            val twoFactor = twoFactorEnabled

            val promptInfo = BiometricPrompt.PromptInfo.Builder()

            promptInfo.setTitle(if (twoFactor) "Step 1: Verify Fingerprint" else "Unlock Dralato")

            promptInfo.setSubtitle(if (twoFactor) "Two-factor authentication required" else "Use your fingerprint to unlock")

            // When device-credential fallback is not allowed, build() throws unless a negative
            // button label is set.
            promptInfo.setNegativeButtonText("Cancel")

            biometricPrompt.authenticate(promptInfo.build())
        }
    }
}
