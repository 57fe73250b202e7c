/*
 * Renders the app-lock section of a settings list as a card titled "App Lock". It passes the lock,
 * biometric, settings-lock, two-factor and duress inputs on to a shared content builder.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dralato.app.util.BiometricStatus
import com.dralato.app.util.UserPreferences

/**
 * Every argument is forwarded unchanged. The item keeps no state of its own, so the caller owns
 * each flag and handles each change callback.
 */
@Composable
internal fun LazyItemScope.AppLockSettingsItem(
    currentFontSize: String,
    appLockEnabled: Boolean,
    appLockType: String,
    onAppLockEnabledChange: (Boolean) -> Unit,
    biometricEnabled: Boolean,
    onBiometricEnabledChange: (Boolean) -> Unit,
    biometricAvailable: Boolean,
    biometricStatus: BiometricStatus,
    settingsLockEnabled: Boolean,
    onSettingsLockEnabledChange: (Boolean) -> Unit,
    twoFactorUnlockEnabled: Boolean,
    onTwoFactorUnlockEnabledChange: (Boolean) -> Unit,
    onShowDuressSetup: () -> Unit,
    userPrefs: UserPreferences,
) {
    SettingsCard(
        title = "App Lock",
        currentFontSize = currentFontSize
    ) {
        // The trailing () invokes whatever this call returns, so the controls are emitted inside
        // the card's content block rather than kept as a value.
        AppLockSettingsContent(
            currentFontSize = currentFontSize,
            appLockEnabled = appLockEnabled,
            appLockType = appLockType,
            onAppLockEnabledChange = onAppLockEnabledChange,
            biometricEnabled = biometricEnabled,
            onBiometricEnabledChange = onBiometricEnabledChange,
            biometricAvailable = biometricAvailable,
            biometricStatus = biometricStatus,
            settingsLockEnabled = settingsLockEnabled,
            onSettingsLockEnabledChange = onSettingsLockEnabledChange,
            twoFactorUnlockEnabled = twoFactorUnlockEnabled,
            onTwoFactorUnlockEnabledChange = onTwoFactorUnlockEnabledChange,
            onShowDuressSetup = onShowDuressSetup,
            userPrefs = userPrefs
        )()
    }
}
