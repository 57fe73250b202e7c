/*
 * Renders the app-lock part of a settings card as one Compose column. It always shows a master
 * lock switch; the fingerprint, settings-lock and two-factor rows appear only while the lock is
 * on, and the duress PIN row also needs the PIN lock type. The class holds a snapshot of setting
 * values plus callbacks, and invoke() only reads that snapshot. Every switch or button hands the
 * user's action to its callback, so a toggle shows its new state only once the caller composes
 * this again with updated values. Availability gates chain: the fingerprint switch needs biometric
 * availability, and two-factor needs availability and fingerprint enabled together.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dralato.app.util.BiometricStatus
import com.dralato.app.util.UserPreferences

// Content of the privacy settings card: app lock and the unlock options that depend on it.
internal class AppLockSettingsContent(
    private val currentFontSize: String,
    private val appLockEnabled: Boolean,
    private val appLockType: String,
    private val onAppLockEnabledChange: (Boolean) -> Unit,
    private val biometricEnabled: Boolean,
    private val onBiometricEnabledChange: (Boolean) -> Unit,
    private val biometricAvailable: Boolean,
    private val biometricStatus: BiometricStatus,
    private val settingsLockEnabled: Boolean,
    private val onSettingsLockEnabledChange: (Boolean) -> Unit,
    private val twoFactorUnlockEnabled: Boolean,
    private val onTwoFactorUnlockEnabledChange: (Boolean) -> Unit,
    private val onShowDuressSetup: () -> Unit,
    private val userPrefs: UserPreferences
) {
    /**
     * Builds the whole card from the stored values on each composition; it holds no remembered
     * state of its own, so the output depends only on the constructor arguments.
     */
    @Composable
    operator fun invoke() {
        // Short local names for the constructor values; every property is a val, so each copy
        // matches its property for the whole call.
        val fontSize = currentFontSize
        val lockEnabled = appLockEnabled
        val lockType = appLockType
        val bioEnabled = biometricEnabled
        val bioAvailable = biometricAvailable
        val settLock = settingsLockEnabled
        val tfaUnlock = twoFactorUnlockEnabled
        val prefs = userPrefs
        Column {
            // Every Text in the card takes its size from currentFontSize through getBodyFontSize
            // for titles or getSmallFontSize for captions, so one setting scales the whole card.
            Text(
                text = "Protect your app with a PIN or authenticator app",
                fontSize = getBodyFontSize(fontSize),
                style = MaterialTheme.typography.bodyMedium
            )

            Spacer(modifier = Modifier.height(12.dp))

            // App Lock Toggle
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f gives the label column all width the switch does not need, so long
                // captions wrap and the switch stays on the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "App Lock",
                        fontSize = getBodyFontSize(fontSize),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // The caption appears only while the lock is on; a lockType other than "pin"
                    // or "authenticator" still adds a Text, but with empty content.
                    if (lockEnabled) {
                        Text(
                            text = when (lockType) {
                                "pin" -> "Protected with PIN"
                                "authenticator" -> "Protected with Authenticator"
                                else -> ""
                            },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = getSmallFontSize(fontSize),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // Keeps at least 16dp between the wrapping label text and the switch.
                Spacer(modifier = Modifier.width(16.dp))
                // The checked state comes only from appLockEnabled; tapping passes the requested
                // value to onAppLockEnabledChange and the switch does not move until a new value
                // arrives.
                Switch(
                    checked = lockEnabled,
                    onCheckedChange = onAppLockEnabledChange
                )
            }

            // Fingerprint/Biometric Unlock Section (only show if app lock is enabled)
            if (lockEnabled) {
                // Each optional section opens with the same 16dp, divider, 16dp pattern, so
                // sections stay evenly separated whichever ones are shown.
                Spacer(modifier = Modifier.height(16.dp))
                Divider()
                Spacer(modifier = Modifier.height(16.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Use Fingerprint",
                            fontSize = getBodyFontSize(fontSize),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // The caption follows biometricStatus, while its colour and the switch's
                        // enabled state follow the separate biometricAvailable flag, so the two
                        // inputs can disagree.
                        Text(
                            text = when (biometricStatus) {
                                // The word names the current lock type: "pin" gives "PIN", and any
                                // other type, such as "authenticator", gives "code".
                                BiometricStatus.AVAILABLE -> "Unlock with your fingerprint instead of ${if (lockType == "pin") "PIN" else "code"}"
                                // This when is an expression over the enum with no else branch, so
                                // it must list every BiometricStatus value and a new value needs
                                // its own caption here.
                                BiometricStatus.NOT_ENROLLED -> "Please enroll a fingerprint in your device settings first"
                                BiometricStatus.NO_HARDWARE -> "Your device doesn't support fingerprint authentication"
                                BiometricStatus.HARDWARE_UNAVAILABLE -> "Fingerprint hardware is currently unavailable"
                                BiometricStatus.UNAVAILABLE -> "Fingerprint authentication is not available"
                            },
                            color = if (bioAvailable) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                            fontSize = getSmallFontSize(fontSize),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Spacer(modifier = Modifier.width(16.dp))
                    // When fingerprint is unavailable the switch is greyed out, yet it still shows
                    // biometricEnabled, so a stored "on" value stays visible.
                    Switch(
                        checked = bioEnabled,
                        onCheckedChange = onBiometricEnabledChange,
                        enabled = bioAvailable
                    )
                }
            }

            // Settings Lock Section (only show if app lock is enabled)
            if (lockEnabled) {
                Spacer(modifier = Modifier.height(16.dp))
                Divider()
                Spacer(modifier = Modifier.height(16.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Same layout as the fingerprint row: the label column takes the spare width
                    // and the switch sits on the right.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Settings Lock",
                            fontSize = getBodyFontSize(fontSize),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Text(
                            text = "Require unlock to change sensitive settings",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = getSmallFontSize(fontSize),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Spacer(modifier = Modifier.width(16.dp))
                    // Unlike the other optional switches, this one has no extra enable condition
                    // beyond the lock being on.
                    Switch(
                        checked = settLock,
                        onCheckedChange = onSettingsLockEnabledChange
                    )
                }
            }

            // Two-Factor Unlock Section (only show if app lock is enabled; usable only with fingerprint enabled)
            if (lockEnabled) {
                Spacer(modifier = Modifier.height(16.dp))
                Divider()
                Spacer(modifier = Modifier.height(16.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Two-Factor Unlock",
                            fontSize = getBodyFontSize(fontSize),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // Order matters: availability is checked before the enabled flag. With
                        // bioAvailable false, the first message shows whatever bioEnabled is. With
                        // bioAvailable true and bioEnabled false, the second message shows in the
                        // error colour.
                        Text(
                            text = when {
                                !bioAvailable -> "Requires fingerprint authentication to be available"
                                !bioEnabled -> "Please enable fingerprint unlock first"
                                else -> "Require both fingerprint AND ${if (lockType == "pin") "PIN" else "code"} to unlock"
                            },
                            color = if (bioAvailable && bioEnabled) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                            fontSize = getSmallFontSize(fontSize),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Spacer(modifier = Modifier.width(16.dp))
                    // Enabled only when fingerprint is both available and turned on; checked still
                    // reflects twoFactorUnlockEnabled, so a stored "on" value shows even while the
                    // switch is disabled.
                    Switch(
                        checked = tfaUnlock,
                        onCheckedChange = onTwoFactorUnlockEnabledChange,
                        enabled = bioAvailable && bioEnabled
                    )
                }
            }

            // Duress PIN Section (only for PIN lock type)
            if (lockEnabled && lockType == "pin") {
                // This section needs the lock on and lockType exactly "pin"; with "authenticator"
                // the whole block, including its divider, is left out.
                Spacer(modifier = Modifier.height(16.dp))
                Divider()
                Spacer(modifier = Modifier.height(16.dp))

                Column {
                    Text(
                        text = "Duress PIN",
                        fontSize = getBodyFontSize(fontSize),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "Set an alternate PIN that wipes all app data if entered under duress",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = getSmallFontSize(fontSize),
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // The error container colour marks this as a destructive option; tapping only
                    // calls onShowDuressSetup and changes nothing here.
                    Button(
                        onClick = onShowDuressSetup,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.error
                        )
                    ) {
                        // Decorative icon with no content description, so screen readers announce
                        // only the label next to it.
                        Icon(Icons.Default.Warning, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(modifier = Modifier.width(4.dp))
                        // The only place userPrefs is used; the button label comes from
                        // DuressPinLabel, given the preferences and the font-size setting.
                        DuressPinLabel(prefs, fontSize)
                    }
                }
            }
        }
    }
}
