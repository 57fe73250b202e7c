/*
 * Confirm action of the enable-fingerprint dialog: it closes the dialog, then asks the user to
 * verify a fingerprint through BiometricPrompt. Only a successful verification turns on both
 * biometric unlock and two-factor unlock, in the saved preferences and in the matching Compose
 * states.
 */
package com.dralato.app.ui

import android.content.Context
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.dralato.app.util.UserPreferences
import java.util.concurrent.Executor

internal class EnableBiometricConfirmAction(
    private val context: Context,
    private val showEnableBiometricPromptState: MutableState<Boolean>,
    private val userPrefs: UserPreferences,
    private val biometricEnabledState: MutableState<Boolean>,
    private val twoFactorUnlockEnabledState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(): Unit {
        // The dialog is closed first, even when no prompt can be shown.
        showEnableBiometricPromptState.value = false
        val context: Context = this.context
        // BiometricPrompt needs a FragmentActivity. Any other context skips the prompt and leaves
        // every setting unchanged.
        val activity: FragmentActivity? = context as? FragmentActivity
        if (activity != null) run {
            // The main executor runs the callback on the main thread, where the Compose state
            // writes happen.
            val executor: Executor = ContextCompat.getMainExecutor(context)
            val biometricPrompt: BiometricPrompt = BiometricPrompt(
                activity,
                executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        userPrefs.isBiometricEnabled = true
                        biometricEnabledState.value = true
                        userPrefs.isTwoFactorUnlockEnabled = true
                        twoFactorUnlockEnabledState.value = true
                    }
                }
            )
            val promptInfo: BiometricPrompt.PromptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle("Enable Fingerprint")
                .setSubtitle("Verify your fingerprint to enable")
                .setNegativeButtonText("Cancel")
                .build()
            biometricPrompt.authenticate(promptInfo)
        }
    }
}
