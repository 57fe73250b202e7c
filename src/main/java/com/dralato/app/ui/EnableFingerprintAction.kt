/*
 * Starts a biometric prompt so the user verifies a fingerprint before biometric sign-in is turned
 * on; the result goes to BiometricEnableCallback, which is handed the preferences and the enabled
 * flag.
 */
package com.dralato.app.ui

import android.content.Context
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.dralato.app.util.UserPreferences

// Helper action for enabling fingerprint auth
internal class EnableFingerprintAction(
    private val context: Context,
    private val userPrefs: UserPreferences,
    private val biometricEnabled: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // BiometricPrompt needs a FragmentActivity, so any other context makes the action return
        // silently without prompting.
        val activity = context as? FragmentActivity ?: return
        val executor = ContextCompat.getMainExecutor(context)
        val biometricPrompt = BiometricPrompt(activity, executor,
            BiometricEnableCallback(userPrefs, biometricEnabled))
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Enable Fingerprint")
            .setSubtitle("Verify your fingerprint to enable")
            .setNegativeButtonText("Cancel")
            .build()
        biometricPrompt.authenticate(promptInfo)
    }
}
