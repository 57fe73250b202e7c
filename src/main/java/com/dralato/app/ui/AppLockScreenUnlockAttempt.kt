/*
 * Checks the entered code when an unlock is attempted, as a PIN or a TOTP code depending on the
 * lock mode. Success resets the failed-attempt count and unlocks. Failure records the attempt, may
 * start a lockout, shows an error, clears the field and may capture an intruder photo.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.dralato.app.util.AppLockManager
import com.dralato.app.util.IntruderPhotoManager
import com.dralato.app.util.UserPreferences

internal class AppLockScreenUnlockAttempt(
    private val isPinLock: Boolean,
    private val appLockManager: AppLockManager,
    private val userPrefs: UserPreferences,
    private val onUnlocked: () -> Unit,
    private val intruderPhotoManager: IntruderPhotoManager,
    private val lifecycleOwner: LifecycleOwner,
    private val code: MutableState<String>,
    private val isLockedOut: MutableState<Boolean>,
    private val remainingLockoutSeconds: MutableState<Int>,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        val verified = if (isPinLock) appLockManager.verifyPin(code.value) else appLockManager.verifyTotpCode(code.value)
        if (verified) {
            userPrefs.resetFailedUnlockAttempts()
            onUnlocked.invoke()
        } else {
            // The returned value is the lockout length. For example, 30 sets isLockedOut and 30
            // remaining seconds, while 0 leaves the lockout state as it was.
            val lockoutSeconds = userPrefs.recordFailedUnlockAttempt()
            if (lockoutSeconds > 0) {
                isLockedOut.value = true
                remainingLockoutSeconds.value = lockoutSeconds
            }

            error.value = if (isPinLock) "Incorrect PIN" else "Invalid code"

            code.value = ""

            // No photo is taken when duress was triggered, even with the feature on.
            if (userPrefs.isIntruderPhotoEnabled() && !appLockManager.wasDuressTriggered()) {
                intruderPhotoManager.captureIntruderPhoto(lifecycleOwner, AppLockScreenIntruderPhotoCaptured)
            }
        }
    }
}
