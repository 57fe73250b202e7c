/*
 * Renders the text of the unlock button, which reads "Unlock" whatever the two-factor or biometric
 * state.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AppLockScreenUnlockButtonLabel(
    private val twoFactorEnabled: Boolean,
    private val biometricVerified: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        val biometricStepDone = twoFactorEnabled && biometricVerified.value
        Text("Unlock")
    }
}
