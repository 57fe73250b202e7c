package com.dralato.app.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.biometric.BiometricPrompt
import com.dralato.app.util.AppLockManager
import com.dralato.app.util.IntruderPhotoManager
import com.dralato.app.util.UserPreferences
import kotlinx.coroutines.delay

/**
 * Full-screen lock drawn over the shell: PIN or authenticator code, optional fingerprint (first
 * factor when two-factor unlock is on), lockout countdown after repeated failures and the locked
 * SOS button. It consumes every touch, and Back sends the task to the background.
 */
@Composable
fun AppLockScreen(
    userPrefs: UserPreferences,
    appLockManager: AppLockManager,
    intruderPhotoManager: IntruderPhotoManager,
    onUnlocked: () -> Unit,
    iceContactCount: Int,
    onSendSOS: suspend () -> Int
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    BackHandler { (context as? Activity)?.moveTaskToBack(true) }

    val isPinLock = userPrefs.getAppLockType() == "pin"
    val twoFactorEnabled = userPrefs.isTwoFactorUnlockEnabled
    val code = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val biometricVerified = remember { mutableStateOf(false) }
    val isLockedOut = remember { mutableStateOf(userPrefs.isLockedOut()) }
    val remainingLockoutSeconds = remember { mutableStateOf(userPrefs.getRemainingLockoutSeconds()) }
    val canSendSOS = remember { mutableStateOf(userPrefs.canSendLockedSOS()) }
    val sosCooldownSeconds = remember { mutableStateOf(userPrefs.getLockedSOSCooldownSeconds()) }
    val showSOSConfirmDialog = remember { mutableStateOf(false) }
    val showSOSSentDialog = remember { mutableStateOf(false) }
    val sosSentCount = remember { mutableStateOf(0) }

    // Lockout countdown, restarted by each new lockout.
    LaunchedEffect(isLockedOut.value) {
        while (isLockedOut.value) {
            delay(1000L)
            remainingLockoutSeconds.value = userPrefs.getRemainingLockoutSeconds()
            isLockedOut.value = userPrefs.isLockedOut()
        }
    }
    // SOS cooldown, restarted when an SOS is sent.
    LaunchedEffect(canSendSOS.value) {
        while (!canSendSOS.value) {
            delay(1000L)
            sosCooldownSeconds.value = userPrefs.getLockedSOSCooldownSeconds()
            canSendSOS.value = userPrefs.canSendLockedSOS()
        }
    }
    // One fingerprint prompt when the lock screen first shows.
    LaunchedEffect(Unit) {
        val activity = context as? FragmentActivity
        if (userPrefs.isBiometricEnabled && activity != null) {
            val callback = AppLockBiometricPromptCallback(twoFactorEnabled, userPrefs, onUnlocked, biometricVerified, error)
            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(if (twoFactorEnabled) "Step 1: Verify Fingerprint" else "Unlock Dralato")
                .setSubtitle(if (twoFactorEnabled) "Two-factor authentication required" else "Use your fingerprint to unlock")
                .setNegativeButtonText("Cancel")
                .build()
            BiometricPrompt(activity, ContextCompat.getMainExecutor(context), callback).authenticate(promptInfo)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) awaitPointerEvent().changes.forEach { it.consume() }
                }
            }
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(64.dp))
        Spacer(Modifier.height(16.dp))
        Text("Dralato is locked", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(
            value = code.value,
            onValueChange = AppLockScreenCodeInputChanged(isPinLock, error, code),
            label = { AppLockScreenCodeLabel(isPinLock)() },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.fillMaxWidth()
        )
        error.value?.let { AppLockScreenErrorText(it)() }
        if (isLockedOut.value) {
            Text(
                "Too many failed attempts. Try again in ${formatTime(remainingLockoutSeconds.value)}",
                color = MaterialTheme.colorScheme.error
            )
        }
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = AppLockScreenUnlockAttempt(
                isPinLock, appLockManager, userPrefs, onUnlocked, intruderPhotoManager, lifecycleOwner,
                code, isLockedOut, remainingLockoutSeconds, error
            ),
            enabled = !isLockedOut.value && (!twoFactorEnabled || biometricVerified.value),
            modifier = Modifier.fillMaxWidth()
        ) {
            AppLockScreenUnlockButtonLabel(twoFactorEnabled, biometricVerified)(this)
        }
        if (userPrefs.isBiometricEnabled) {
            Spacer(Modifier.height(8.dp))
            OutlinedButton(
                onClick = AppLockScreenFingerprintAction(context, twoFactorEnabled, userPrefs, onUnlocked, biometricVerified, error),
                modifier = Modifier.fillMaxWidth()
            ) {
                with(FingerprintButtonContent(twoFactorEnabled)) { Content() }
            }
        }
        if (userPrefs.isSosEnabled() && iceContactCount > 0) {
            Spacer(Modifier.height(24.dp))
            TextButton(onClick = AppLockScreenSosConfirmOpen(showSOSConfirmDialog), enabled = canSendSOS.value) {
                AppLockScreenSosButtonLabel(canSendSOS, sosCooldownSeconds)(this)
            }
        }
    }

    if (showSOSConfirmDialog.value) {
        AlertDialog(
            onDismissRequest = SosDialogDismiss(showSOSConfirmDialog),
            icon = { SosConfirmDialogWarningIcon() },
            title = { SosConfirmDialogTitle() },
            confirmButton = {
                Button(
                    onClick = SosConfirmAction(
                        userPrefs, scope, showSOSConfirmDialog, canSendSOS, sosCooldownSeconds,
                        onSendSOS, sosSentCount, showSOSSentDialog
                    )
                ) { SosSendButtonLabel() }
            },
            dismissButton = { TextButton(onClick = SosDialogDismiss(showSOSConfirmDialog)) { SosCancelButtonLabel() } }
        )
    }
    if (showSOSSentDialog.value) {
        AlertDialog(
            onDismissRequest = AppLockScreenSosSentDismiss(showSOSSentDialog),
            icon = { SosSentDialogCheckIcon() },
            title = { SosSentDialogTitle() },
            text = { Text("Sent to ${sosSentCount.value} emergency contact(s).") },
            confirmButton = { TextButton(onClick = AppLockScreenSosSentDismiss(showSOSSentDialog)) { SosSentOkButtonLabel() } }
        )
    }
}
