/*
 * Stores the app's user settings and security state in one private SharedPreferences file, with
 * typed getters, setters and small policy checks over it. Every read falls back to a default when
 * its key is absent, and a few getters clamp or validate values so callers get numbers within
 * fixed bounds. Security state forms linked groups: the lock type with its PIN, duress and TOTP
 * entries; failed-attempt counters with lockout end times; and an activity stamp read by the
 * inactivity check. Lockout, SOS cooldown, backup and retention checks all compare stored
 * epoch-millisecond values against System.currentTimeMillis(). Two setters also send an action
 * Intent to RelayForegroundService after saving, so the service is told about the new value.
 */
package com.dralato.app.util

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.service.RelayForegroundService
import java.security.SecureRandom
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * SharedPreferences manager for user settings
 */
class UserPreferences(private val context: Context) {
    
    /**
     * Every key below lives in this one file opened in private mode. Values written with apply()
     * are saved to disk asynchronously. Values written with commit() block until the write
     * finishes and return a success flag.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("dralato_prefs", Context.MODE_PRIVATE)
    /**
     * Used only to encrypt and decrypt the authenticator secret, in setupAuthenticatorLock and
     * getTotpSecret.
     */
    private val cryptoManager = CryptographyManager(context)

    /**
     * Each call restarts the idle window that shouldLockDueToInactivity measures, so interaction
     * that never reaches this method counts as idle time.
     */
    fun updateLastActivityTime() {
        val now = System.currentTimeMillis()
        DebugLogger.d("AppLock", "updateLastActivityTime: Setting lastActivityTime to $now")
        prefs.edit().putLong(KEY_LAST_ACTIVITY_TIME, now).apply()
    }
    
    /**
     * When no activity was ever stored, the default is the current time. Elapsed idle time then
     * reads as about zero and the inactivity check does not lock.
     */
    fun getLastActivityTime(): Long = prefs.getLong(KEY_LAST_ACTIVITY_TIME, System.currentTimeMillis())

    /**
     * Returns false when no lock type is set or the timeout is AUTO_LOCK_NEVER; otherwise it locks
     * once elapsed time reaches the timeout. Example: a 5-minute timeout is 300,000 ms, so
     * activity 301,000 ms ago gives true, while activity 299,000 ms ago gives false.
     */
    fun shouldLockDueToInactivity(): Boolean {
        if (!isAppLockEnabled) {
            DebugLogger.d("AppLock", "shouldLockDueToInactivity: App lock not enabled, returning false")
            return false
        }
        val timeout = autoLockTimeout
        if (timeout == AUTO_LOCK_NEVER) {
            DebugLogger.d("AppLock", "shouldLockDueToInactivity: Timeout is NEVER, returning false")
            return false
        }
        val lastActivity = getLastActivityTime()
        val now = System.currentTimeMillis()
        val elapsed = now - lastActivity
        val shouldLock = elapsed >= timeout
        DebugLogger.d("AppLock", "shouldLockDueToInactivity: lastActivity=$lastActivity, now=$now, elapsed=${elapsed}ms, timeout=${timeout}ms, shouldLock=$shouldLock")
        return shouldLock
    }

    /**
     * Failed unlock attempts tracking
     */
    fun getFailedUnlockAttempts(): Int = prefs.getInt(KEY_FAILED_UNLOCK_ATTEMPTS, 0)

    /**
     * Epoch millis when the current lockout ends; 0 means no lockout was set or it was reset.
     */
    fun getLockoutEndTime(): Long = prefs.getLong(KEY_LOCKOUT_END_TIME, 0L)

    /**
     * A past or zero end time means not locked out, so an expired lockout needs no clearing to
     * stop blocking.
     */
    fun isLockedOut(): Boolean = System.currentTimeMillis() < getLockoutEndTime()

    /**
     * Whole seconds left, truncated by integer division: 1,500 ms remaining reports 1, and any
     * past end time reports 0.
     */
    fun getRemainingLockoutSeconds(): Int {
        val remaining = getLockoutEndTime() - System.currentTimeMillis()
        return if (remaining > 0) (remaining / 1000).toInt() else 0
    }

    /**
     * Raises both the lifetime counter and the since-unlock counter and stamps the attempt time,
     * all in one synchronous commit. On every fifth total failure it starts a lockout that doubles
     * per level: 5 attempts give 30 s, 10 give 60 s, 15 give 120 s, 20 give 240 s, 25 give 480 s,
     * and 30 or more give 600 s. Returns the new lockout length in seconds. When this attempt
     * triggers no lockout it returns 0 and leaves any earlier end time as it was.
     */
    fun recordFailedUnlockAttempt(): Int {
        val attempts = getFailedUnlockAttempts() + 1
        val failedSinceUnlock = getFailedAttemptsSinceUnlock() + 1
        prefs.edit()
            .putInt(KEY_FAILED_UNLOCK_ATTEMPTS, attempts)
            .putInt(KEY_FAILED_ATTEMPTS_SINCE_UNLOCK, failedSinceUnlock)
            .putLong(KEY_LAST_FAILED_ATTEMPT_TIME, System.currentTimeMillis())
            .commit()
        // Only resetFailedUnlockAttempts and resetForDuressWipe zero the total counter, so levels
        // keep climbing across lockouts until one of them runs.
        if (attempts % 5 == 0) {
            val level = attempts / 5
            val delaySeconds = when (level) {
                1 -> 30
                2 -> 60
                3 -> 120
                4 -> 240
                5 -> 480
                else -> 600 
            }
            // Multiplying by 1000L keeps the arithmetic in Long. For level 2, 60 * 1000 gives an
            // end time 60,000 ms from now.
            val lockoutEnd = System.currentTimeMillis() + (delaySeconds * 1000L)
            prefs.edit()
                .putLong(KEY_LOCKOUT_END_TIME, lockoutEnd)
                .putInt(KEY_LOCKOUT_LEVEL, level)
                .commit()
            return delaySeconds
        }
        return 0
    }

    /**
     * Clears the total counter and any active lockout. The since-unlock count and last-attempt
     * time stay; only clearFailedAttemptsNotification or resetForDuressWipe zero those.
     */
    fun resetFailedUnlockAttempts() {
        prefs.edit()
            .putInt(KEY_FAILED_UNLOCK_ATTEMPTS, 0)
            .putLong(KEY_LOCKOUT_END_TIME, 0L)
            .putInt(KEY_LOCKOUT_LEVEL, 0)
            .commit()
    }

    /**
     * 0 when no locked SOS was ever recorded, which canSendLockedSOS treats as allowed.
     */
    fun getLastLockedSOSTime(): Long = prefs.getLong(KEY_LAST_LOCKED_SOS_TIME, 0L)

    /**
     * Allows a send only when the last one is more than 5 minutes (300,000 ms) old; a stored 0
     * passes.
     */
    fun canSendLockedSOS(): Boolean {
        val last = getLastLockedSOSTime()
        val cooldownMs = 5 * 60 * 1000L
        return last < System.currentTimeMillis() - cooldownMs
    }

    /**
     * Seconds left in the same 5-minute window, truncated. Example: a send 100 s ago leaves
     * 200,000 ms and reports 200; anything older than the window reports 0.
     */
    fun getLockedSOSCooldownSeconds(): Int {
        val last = getLastLockedSOSTime()
        val cooldownMs = 5 * 60 * 1000L
        val remaining = (last + cooldownMs) - System.currentTimeMillis()
        return if (remaining > 0) (remaining / 1000).toInt() else 0
    }

    /**
     * Committed synchronously, so the cooldown start is on disk before this returns.
     */
    fun recordLockedSOSSent() {
        prefs.edit().putLong(KEY_LAST_LOCKED_SOS_TIME, System.currentTimeMillis()).commit()
    }

    /**
     * Counts failures since the last clearFailedAttemptsNotification. It is kept apart from the
     * lifetime counter that drives lockouts, so resetting lockouts does not clear it.
     */
    fun getFailedAttemptsSinceUnlock(): Int = prefs.getInt(KEY_FAILED_ATTEMPTS_SINCE_UNLOCK, 0)

    fun getLastFailedAttemptTime(): Long = prefs.getLong(KEY_LAST_FAILED_ATTEMPT_TIME, 0L)

    /**
     * True while the since-unlock counter is above zero; recordFailedUnlockAttempt raises it and
     * clearFailedAttemptsNotification zeroes it.
     */
    fun hasFailedAttemptsToNotify(): Boolean = getFailedAttemptsSinceUnlock() > 0

    fun clearFailedAttemptsNotification() {
        prefs.edit()
            .putInt(KEY_FAILED_ATTEMPTS_SINCE_UNLOCK, 0)
            .putLong(KEY_LAST_FAILED_ATTEMPT_TIME, 0L)
            .commit()
    }

    /**
     * Returns the stored nonce, or creates one on the first call. Creation takes
     * DEVICE_NONCE_LENGTH / 2 = 4 bytes from SecureRandom and formats each as two lowercase hex
     * digits, giving an 8-character string. Later calls return the same string, because it is
     * saved under KEY_DEVICE_NONCE and resetForDuressWipe does not write that key.
     */
    fun getOrCreateDeviceNonce(): String {
        val existing = prefs.getString(KEY_DEVICE_NONCE, null)
        if (existing != null) return existing
        val bytes = ByteArray(DEVICE_NONCE_LENGTH / 2)
        SecureRandom().nextBytes(bytes)
        // The %02x format prints a negative Byte as its unsigned value, so each byte always gives
        // exactly two characters; for example -1 becomes ff.
        val nonce = bytes.joinToString("") { "%02x".format(it) }
        prefs.edit().putString(KEY_DEVICE_NONCE, nonce).apply()
        DebugLogger.i("UserPreferences", "Generated new device nonce for clone detection")
        return nonce
    }
    
    fun hasShownFirstMessageDialog(): Boolean {
        return prefs.getBoolean(KEY_FIRST_MESSAGE_DIALOG_SHOWN, false)
    }
    
    fun setFirstMessageDialogShown() {
        prefs.edit().putBoolean(KEY_FIRST_MESSAGE_DIALOG_SHOWN, true).apply()
    }

    /**
     * The elvis operator turns a null from getString into THEME_LIGHT, so the return type stays
     * non-null.
     */
    fun getThemeMode(): String = prefs.getString(KEY_THEME_MODE, THEME_LIGHT) ?: THEME_LIGHT

    fun setThemeMode(mode: String) {
        prefs.edit().putString(KEY_THEME_MODE, mode).apply()
    }

    /**
     * Color preset; null until one is saved
     */
    fun getColorPreset(): String? = prefs.getString(KEY_COLOR_PRESET, null)

    fun setColorPreset(preset: String) {
        prefs.edit().putString(KEY_COLOR_PRESET, preset).apply()
    }
    
    /**
     * Font size
     * Options: SMALL, MEDIUM, LARGE
     */
    fun getFontSize(): String = prefs.getString(KEY_FONT_SIZE, FONT_SIZE_SMALL) ?: FONT_SIZE_SMALL
    
    fun setFontSize(size: String) {
        prefs.edit().putString(KEY_FONT_SIZE, size).apply()
    }
    
    /**
     * Helpful Tips toggle
     */
    fun getTipsEnabled(): Boolean = prefs.getBoolean(KEY_TIPS_ENABLED, true)
    
    fun setTipsEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_TIPS_ENABLED, enabled).apply()
    }
    
    fun isMessagePreviewsEnabled(): Boolean = prefs.getBoolean(KEY_MESSAGE_PREVIEWS_ENABLED, true)
    
    fun setMessagePreviewsEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_MESSAGE_PREVIEWS_ENABLED, enabled).apply()
    }
    
    fun isInChatSoundsEnabled(): Boolean = prefs.getBoolean(KEY_IN_CHAT_SOUNDS_ENABLED, false)
    
    fun setInChatSoundsEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_IN_CHAT_SOUNDS_ENABLED, enabled).apply()
    }

    fun isIncognitoKeyboardEnabled(): Boolean = prefs.getBoolean(KEY_INCOGNITO_KEYBOARD, false)

    fun setIncognitoKeyboardEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_INCOGNITO_KEYBOARD, enabled).apply()
    }
    
    /**
     * Break Links toggle
     */
    fun isBreakLinksEnabled(): Boolean = prefs.getBoolean(KEY_BREAK_LINKS_ENABLED, false)
    
    fun setBreakLinksEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_BREAK_LINKS_ENABLED, enabled).apply()
    }
    
    /**
     * App lock settings
     * Types: "none", "pin", "authenticator"
     */
    fun getAppLockType(): String = prefs.getString(KEY_APP_LOCK_TYPE, APP_LOCK_NONE) ?: APP_LOCK_NONE
    
    /**
     * PIN hash storage
     */
    fun getPinHash(): String? = prefs.getString(KEY_APP_LOCK_PIN_HASH, null)
    
    /**
     * Replaces only the PIN hash and commits synchronously; the lock type, duress PIN and all
     * other settings stay as they are.
     */
    fun changePinHash(newPinHash: String) {
        prefs.edit().putString(KEY_APP_LOCK_PIN_HASH, newPinHash).commit()
    }

    /**
     * Switches the lock type to PIN and removes any authenticator secret and IV, because putString
     * with null removes the key. The duress PIN hash is left in place.
     */
    fun setupPinLock(pinHash: String) {
        prefs.edit()
            .putString(KEY_APP_LOCK_TYPE, APP_LOCK_PIN)
            .putString(KEY_APP_LOCK_PIN_HASH, pinHash)
            .putString(KEY_APP_LOCK_TOTP_SECRET, null)
            .putString(KEY_APP_LOCK_TOTP_IV, null)
            .commit()
    }

    /**
     * Null when no duress PIN was set or it has been removed.
     */
    fun getDuressHash(): String? = prefs.getString(KEY_APP_LOCK_DURESS_PIN_HASH, null)

    fun setupDuressPin(pinHash: String) {
        // Writes only the duress hash; the lock type and the main PIN hash are not touched.
        prefs.edit().putString(KEY_APP_LOCK_DURESS_PIN_HASH, pinHash).commit()
    }

    /**
     * Follows from whether the hash is present, so clearDuressPin, disableAppLock and
     * setupAuthenticatorLock all turn it off.
     */
    fun isDuressEnabled(): Boolean = getDuressHash() != null

    /**
     * Writing null removes the key, so isDuressEnabled returns false afterwards.
     */
    fun clearDuressPin() {
        prefs.edit().putString(KEY_APP_LOCK_DURESS_PIN_HASH, null).commit()
    }

    /**
     * Returns every lock setting to its disabled state in one commit. The type becomes none, the
     * PIN, duress and TOTP entries are removed, and biometric and two-factor unlock are turned
     * off.
     */
    fun disableAppLock() {
        prefs.edit()
            .putString(KEY_APP_LOCK_TYPE, APP_LOCK_NONE)
            .putString(KEY_APP_LOCK_PIN_HASH, null)
            .putString(KEY_APP_LOCK_DURESS_PIN_HASH, null)
            .putString(KEY_APP_LOCK_TOTP_SECRET, null)
            .putString(KEY_APP_LOCK_TOTP_IV, null)
            .putBoolean(KEY_APP_LOCK_BIOMETRIC_ENABLED, false)
            .putBoolean(KEY_TWO_FACTOR_UNLOCK, false)
            .commit() 
    }

    
    /**
     * Encrypts the secret with CryptographyManager before anything is written. If encryption
     * yields null, it logs and throws SecurityException, and the previous lock setup stays
     * unchanged. On success it stores the ciphertext and IV, sets the type to authenticator, and
     * removes the PIN and duress hashes, all in one commit.
     */
    fun setupAuthenticatorLock(totpSecret: String) {
        val encrypted = cryptoManager.encryptWithKeystore(totpSecret)
        if (encrypted == null) {
            DebugLogger.e("UserPreferences", "Failed to encrypt TOTP secret - Keystore unavailable")
            throw SecurityException("Failed to securely store authenticator secret")
        }
        // The result splits into ciphertext and IV, and getTotpSecret needs both to decrypt.
        val (encryptedData, iv) = encrypted
        prefs.edit()
            .putString(KEY_APP_LOCK_TYPE, APP_LOCK_AUTHENTICATOR)
            .putString(KEY_APP_LOCK_TOTP_SECRET, encryptedData)
            .putString(KEY_APP_LOCK_TOTP_IV, iv)
            .putString(KEY_APP_LOCK_PIN_HASH, null)
            .putString(KEY_APP_LOCK_DURESS_PIN_HASH, null)
            .commit()
        DebugLogger.d("UserPreferences", "TOTP secret encrypted and stored with Keystore")
    }

    /**
     * Returns null when either stored part is missing or decryption throws, so callers cannot tell
     * these cases apart from the result alone.
     */
    fun getTotpSecret(): String? {
        val encrypted = prefs.getString(KEY_APP_LOCK_TOTP_SECRET, null) ?: return null
        val iv = prefs.getString(KEY_APP_LOCK_TOTP_IV, null) ?: return null
        return try {
            cryptoManager.decryptWithKeystore(encrypted, iv)
        } catch (e: Exception) {
            DebugLogger.e("UserPreferences", "Failed to decrypt TOTP secret", e)
            null
        }
    }

    /**
     * Set on first use: a read that finds nothing stored saves the current time and returns it.
     * resetForDuressWipe writes 0, so the next read starts a fresh account age from that moment.
     */
    val accountCreatedAt: Long
        get() {
            var ts = prefs.getLong(KEY_ACCOUNT_CREATED_AT, 0L)
            if (ts == 0L) {
                ts = System.currentTimeMillis()
                prefs.edit().putLong(KEY_ACCOUNT_CREATED_AT, ts).apply()
            }
            return ts
        }

    fun isAchievementsHidden(): Boolean = prefs.getBoolean(KEY_ACHIEVEMENTS_HIDDEN, false)

    fun setAchievementsHidden(hidden: Boolean) {
        prefs.edit().putBoolean(KEY_ACHIEVEMENTS_HIDDEN, hidden).apply()
    }

    /**
     * Epoch millis of the last backup; 0 means none, which shouldShowBackupReminder treats as
     * never backed up.
     */
    var lastBackupTime: Long
        get() = prefs.getLong(KEY_LAST_BACKUP_TIME, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_BACKUP_TIME, value).apply()

    /**
     * 0 means never snoozed; shouldShowBackupReminder only compares it against the current time.
     */
    val backupReminderSnoozedUntil: Long
        get() = prefs.getLong(KEY_BACKUP_REMINDER_SNOOZED_UNTIL, 0L)

    /**
     * Hides the backup reminder for 24 hours (86,400,000 ms) from now.
     */
    fun snoozeBackupReminder() {
        val until = System.currentTimeMillis() + 24L * 60 * 60 * 1000
        prefs.edit().putLong(KEY_BACKUP_REMINDER_SNOOZED_UNTIL, until).apply()
    }

    /**
     * Stays in force until enableBackupReminder runs; any snooze time is left as it is.
     */
    fun disableBackupReminder() {
        prefs.edit().putBoolean(KEY_BACKUP_REMINDER_DISABLED, true).apply()
    }

    /**
     * Clears both the disabled flag and any snooze, so the reminder can appear on the next check.
     */
    fun enableBackupReminder() {
        prefs.edit()
            .putBoolean(KEY_BACKUP_REMINDER_DISABLED, false)
            .putLong(KEY_BACKUP_REMINDER_SNOOZED_UNTIL, 0L)
            .apply()
    }

    fun isBackupReminderDisabled(): Boolean = prefs.getBoolean(KEY_BACKUP_REMINDER_DISABLED, false)

    /**
     * Check if backup reminder should be shown.
     * Requires: account age >= 7 days, AND (never backed up OR >7 days since last backup)
     */
    fun shouldShowBackupReminder(hasMessages: Boolean): Boolean {
        // Checks run in order and the first failing one returns false; 7 days is 604,800,000 ms.
        // Example: an account 10 days old, last backed up 8 days ago, passes every check and
        // returns true; if the last backup was 3 days ago, the result is false. Reading
        // accountCreatedAt here may stamp the creation time on first use, which makes the age zero
        // and the result false.
        if (!hasMessages) return false
        if (isBackupReminderDisabled()) return false
        if (backupReminderSnoozedUntil > System.currentTimeMillis()) return false
        val ageMs = System.currentTimeMillis() - accountCreatedAt
        if (ageMs < 7L * 24 * 60 * 60 * 1000) return false
        val lastBackup = lastBackupTime
        return if (lastBackup == 0L) true
               else System.currentTimeMillis() - lastBackup > 7L * 24 * 60 * 60 * 1000
    }

    fun isFirstGroupCreated(): Boolean = prefs.getBoolean(KEY_FIRST_GROUP_CREATED, false)
    
    fun setFirstGroupCreated(created: Boolean) {
        prefs.edit().putBoolean(KEY_FIRST_GROUP_CREATED, created).apply()
    }
    
    /**
     * Flow version for first group created (for reactive UI)
     */
    fun isFirstGroupCreatedFlow(): Flow<Boolean> {
        // The flow { } builder makes a cold flow. It reads the preference when collected, emits
        // that one value and completes, so later setFirstGroupCreated calls never reach existing
        // collectors.
        return flow { emit(isFirstGroupCreated()) }
    }

    /**
     * User identity - username chosen by the user.
     */
    fun getUsername(): String? {
        // Null until setUsernameAndSignature succeeds.
        val value = prefs.getString(KEY_USERNAME, null)
        DebugLogger.d("UserPreferences", "getUsername() returning: $value")
        return value
    }

    /**
     * Get the stored username signature, if any
     */
    fun getUsernameSignature(): String? = prefs.getString(KEY_USERNAME_SIGNATURE, null)

    /**
     * Writes username and signature in one synchronous commit, which SharedPreferences applies
     * atomically, so the pair is saved together or not at all. Returns commit's success flag so
     * callers can react to a failed write.
     */
    fun setUsernameAndSignature(username: String, signature: String): Boolean {
        val success = prefs.edit()
            .putString(KEY_USERNAME, username)
            .putString(KEY_USERNAME_SIGNATURE, signature)
            .commit() // Use commit() for synchronous write
        if (!success) {
            DebugLogger.e("UserPreferences", "Failed to save username: $username")
        } else {
            DebugLogger.d("UserPreferences", "Successfully saved username: $username")
            DebugLogger.d("UserPreferences", "Read back username: ${prefs.getString(KEY_USERNAME, null)}")
        }
        return success
    }

    /**
     * Defaults to true, unlike the other lock and privacy toggles below, which default to false.
     */
    var isLockOnScreenOffEnabled: Boolean
        get() = prefs.getBoolean(KEY_LOCK_ON_SCREEN_OFF, true) 
        set(value) = prefs.edit().putBoolean(KEY_LOCK_ON_SCREEN_OFF, value).apply()

    var isLockWhenLeavingAppEnabled: Boolean
        get() = prefs.getBoolean(KEY_LOCK_WHEN_LEAVING_APP, false) 
        set(value) = prefs.edit().putBoolean(KEY_LOCK_WHEN_LEAVING_APP, value).apply()

    var isHideSenderInNotificationsEnabled: Boolean
        get() = prefs.getBoolean(KEY_HIDE_SENDER_IN_NOTIFICATIONS, false) 
        set(value) = prefs.edit().putBoolean(KEY_HIDE_SENDER_IN_NOTIFICATIONS, value).apply()

    var isBlockScreenshotsEnabled: Boolean
        get() = prefs.getBoolean(KEY_BLOCK_SCREENSHOTS, false) 
        set(value) = prefs.edit().putBoolean(KEY_BLOCK_SCREENSHOTS, value).apply()

    var isSettingsLockEnabled: Boolean
        get() = prefs.getBoolean(KEY_SETTINGS_LOCK_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_SETTINGS_LOCK_ENABLED, value).apply()
    
    /**
     * Turning biometrics off through this setter also turns two-factor unlock off. Turning it on
     * leaves two-factor unchanged.
     */
    var isBiometricEnabled: Boolean
        get() = prefs.getBoolean(KEY_APP_LOCK_BIOMETRIC_ENABLED, false)
        set(value) {
            prefs.edit().putBoolean(KEY_APP_LOCK_BIOMETRIC_ENABLED, value).apply()
            if (!value) isTwoFactorUnlockEnabled = false
        }
    
    /**
     * Reset automatically only by disableAppLock and by the biometric setter; resetForDuressWipe
     * does not write it.
     */
    var isTwoFactorUnlockEnabled: Boolean
        get() = prefs.getBoolean(KEY_TWO_FACTOR_UNLOCK, false)
        set(value) = prefs.edit().putBoolean(KEY_TWO_FACTOR_UNLOCK, value).apply()

    /**
     * Auto-lock timeout in milliseconds (default: 5 minutes)
     * -1 = Never (manual lock only)
     */
    var autoLockTimeout: Long
        get() = prefs.getLong(KEY_AUTO_LOCK_TIMEOUT, AUTO_LOCK_5_MIN)
        set(value) {
            // Committed synchronously, so the value is on disk before the setter returns.
            // AUTO_LOCK_NEVER (-1) is stored as given and turns off inactivity locking.
            prefs.edit().putLong(KEY_AUTO_LOCK_TIMEOUT, value).commit()
        }

    /**
     * Based only on the stored lock type: any value other than APP_LOCK_NONE counts as enabled,
     * including an unrecognized string.
     */
    val isAppLockEnabled: Boolean get() = getAppLockType() != APP_LOCK_NONE

    // Persistent Notification Preference
    fun isPersistentNotificationEnabled(): Boolean = prefs.getBoolean(KEY_PERSISTENT_NOTIFICATION, true)
    fun setPersistentNotificationEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_PERSISTENT_NOTIFICATION, enabled).apply()
    }

    // SOS Preference
    fun isSosEnabled(): Boolean = prefs.getBoolean(KEY_SOS_ENABLED, false)
    fun setSosEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_SOS_ENABLED, enabled).apply()
    }

    // BMC prompt
    fun setBmcNeverAsk() {
        prefs.edit().putBoolean(KEY_BMC_NEVER_ASK, true).apply()
    }
    /**
     * Never-ask overrides everything else. Otherwise the prompt shows when the remind-later time
     * is 0 (never snoozed) or has already passed.
     */
    fun shouldShowBmcPrompt(): Boolean {
        if (prefs.getBoolean(KEY_BMC_NEVER_ASK, false)) return false
        val laterAt = prefs.getLong(KEY_BMC_REMIND_LATER_AT, 0L)
        return laterAt <= 0 || System.currentTimeMillis() >= laterAt
    }
    fun snoozeBmcReminder() {
        // 14 days is 1,209,600,000 ms.
        val later = System.currentTimeMillis() + 14L * 24 * 60 * 60 * 1000
        prefs.edit().putLong(KEY_BMC_REMIND_LATER_AT, later).apply()
    }

    // Relay Hub Mode Preference
    fun isRelayHubModeEnabled(): Boolean = prefs.getBoolean(KEY_RELAY_HUB_MODE, false)

    /**
     * Saves the flag, and when enabling also stamps the start time that
     * consumeRelayHubUptimeSeconds measures from; disabling leaves that stamp in place. The commit
     * finishes before the intent is sent, so the value is already saved when the service is told.
     */
    fun setRelayHubModeEnabled(value: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean(KEY_RELAY_HUB_MODE, value)
        if (value) {
            editor.putLong(KEY_RELAY_HUB_START_TIME, System.currentTimeMillis())
        }
        editor.commit() 
        // Starting the service can throw, for example when Android refuses to start a service
        // while the app is in the background. The exception is logged and swallowed, and the saved
        // preference stays in effect.
        try {
            val intent = Intent(context, com.dralato.app.service.RelayForegroundService::class.java).apply {
                action = "com.dralato.app.service.RELAY_HUB_MODE_CHANGED"
            }
            context.startService(intent)
            DebugLogger.d("UserPreferences", "Sent RELAY_HUB_MODE_CHANGED intent to service")
        } catch (e: Exception) {
            DebugLogger.e("UserPreferences", "Failed to notify service of relay hub mode change", e)
        }
    }
    
    // Relay Hub Start Time
    fun getRelayHubStartTime(): Long = prefs.getLong(KEY_RELAY_HUB_START_TIME, 0L)
    
    /**
     * Returns whole seconds since the start stamp and resets the stamp to 0, so each run is
     * counted once; a second call, or a call with no stamp, returns 0. Example: a stamp 3,725,400
     * ms ago yields 3,725 seconds.
     */
    fun consumeRelayHubUptimeSeconds(): Long {
        val startTime = getRelayHubStartTime()
        if (startTime == 0L) return 0L
        val uptimeSeconds = (System.currentTimeMillis() - startTime) / 1000
        prefs.edit().putLong(KEY_RELAY_HUB_START_TIME, 0L).apply()
        return uptimeSeconds
    }
    
    fun isRelayHubAutoEnabled(): Boolean = prefs.getBoolean(KEY_RELAY_HUB_AUTO_ENABLED, false)
    fun setRelayHubAutoEnabled(value: Boolean) { prefs.edit().putBoolean(KEY_RELAY_HUB_AUTO_ENABLED, value).apply() }
    
    fun isRelayHubUserDismissed(): Boolean = prefs.getBoolean(KEY_RELAY_HUB_USER_DISMISSED, false)
    fun setRelayHubUserDismissed(value: Boolean) { prefs.edit().putBoolean(KEY_RELAY_HUB_USER_DISMISSED, value).apply() }

    // Nuclear Option Preference - defaults to FALSE (disabled)
    fun isNuclearOptionEnabled(): Boolean = prefs.getBoolean(KEY_NUCLEAR_OPTION, false)
    fun setNuclearOptionEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_NUCLEAR_OPTION, enabled).apply()
        DebugLogger.d("UserPreferences", "Nuclear Option ${if (enabled) "ENABLED" else "DISABLED"}")
    }

    // Postman Mode
    fun isPostmanModeEnabled(): Boolean = prefs.getBoolean(KEY_POSTMAN_MODE, false)
    fun setPostmanModeEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_POSTMAN_MODE, enabled).apply()
    }
    
    /**
     * Reads the current count and commits count plus one; a count of 3 becomes 4.
     */
    fun incrementIntruderPhotosCount() {
        val current = getIntruderPhotosCount()
        prefs.edit().putInt(KEY_INTRUDER_PHOTOS_COUNT, current + 1).commit()
    }
    
    fun resetIntruderPhotosCount() {
        prefs.edit().putInt(KEY_INTRUDER_PHOTOS_COUNT, 0).commit()
    }
    
    fun getIntruderPhotosCount(): Int = prefs.getInt(KEY_INTRUDER_PHOTOS_COUNT, 0)

    // Intruder Photo toggle
    fun isIntruderPhotoEnabled(): Boolean = prefs.getBoolean(KEY_INTRUDER_PHOTO_ENABLED, false)
    
    fun setIntruderPhotoEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_INTRUDER_PHOTO_ENABLED, enabled).apply()
    }
    
    /**
     * Reset user preferences to defaults for Duress PIN wipe
     * CRITICAL: Resets activity timestamp to prevent locking the wiped app
     */
    fun resetForDuressWipe() {
        // Rewrites each listed key to its default in one synchronous commit. Keys that are not
        // listed keep their values, including the lock type, PIN, duress and TOTP entries, the
        // biometric and two-factor flags, username and signature, device nonce, onboarding state
        // and retention settings. Writing 0 to the account creation time makes accountCreatedAt
        // restamp on its next read. The overnight values (23:00 to 7:00, stats, dark) match their
        // getters' defaults.
        prefs.edit()
            // Basic app state
            .putBoolean(KEY_FIRST_MESSAGE_DIALOG_SHOWN, false)
            .putBoolean(KEY_FIRST_GROUP_CREATED, false)
            
            // Appearance settings
            .putString(KEY_THEME_MODE, THEME_LIGHT)
            .putString(KEY_COLOR_PRESET, null)
            .putString(KEY_FONT_SIZE, FONT_SIZE_SMALL)
            .putBoolean(KEY_TIPS_ENABLED, true)
            
            // Backup reminder
            .putLong(KEY_ACCOUNT_CREATED_AT, 0L)
            .putLong(KEY_LAST_BACKUP_TIME, 0L)
            .putLong(KEY_BACKUP_REMINDER_SNOOZED_UNTIL, 0L)
            .putBoolean(KEY_BACKUP_REMINDER_DISABLED, false)
            
            // App lock state (reset failed attempts and lockout)
            .putInt(KEY_FAILED_UNLOCK_ATTEMPTS, 0)
            .putLong(KEY_LOCKOUT_END_TIME, 0L)
            .putInt(KEY_LOCKOUT_LEVEL, 0)
            .putLong(KEY_LAST_LOCKED_SOS_TIME, 0L)
            .putInt(KEY_FAILED_ATTEMPTS_SINCE_UNLOCK, 0)
            .putLong(KEY_LAST_FAILED_ATTEMPT_TIME, 0L)
            
            // Lock behavior
            .putBoolean(KEY_LOCK_ON_SCREEN_OFF, true)
            .putBoolean(KEY_LOCK_WHEN_LEAVING_APP, false)
            .putLong(KEY_AUTO_LOCK_TIMEOUT, AUTO_LOCK_5_MIN)
            
            // Privacy settings
            .putBoolean(KEY_HIDE_SENDER_IN_NOTIFICATIONS, false)
            .putBoolean(KEY_BLOCK_SCREENSHOTS, false)
            .putBoolean(KEY_INCOGNITO_KEYBOARD, false)
            .putBoolean(KEY_MESSAGE_PREVIEWS_ENABLED, true)
            .putBoolean(KEY_IN_CHAT_SOUNDS_ENABLED, false)
            .putBoolean(KEY_SETTINGS_LOCK_ENABLED, false)
            
            // Intruder Photo
            .putBoolean(KEY_INTRUDER_PHOTO_ENABLED, false)
            .putInt(KEY_INTRUDER_PHOTOS_COUNT, 0)
            
            // Relay Hub Mode
            .putBoolean(KEY_RELAY_HUB_MODE, false)
            .putLong(KEY_RELAY_HUB_START_TIME, 0L)
            .putBoolean(KEY_RELAY_HUB_AUTO_ENABLED, false)
            .putBoolean(KEY_RELAY_HUB_USER_DISMISSED, false)
            .putBoolean(KEY_OVERNIGHT_RELAY_HUB_ENABLED, false)
            .putInt(KEY_OVERNIGHT_RELAY_HUB_START_HOUR, 23)
            .putInt(KEY_OVERNIGHT_RELAY_HUB_START_MINUTE, 0)
            .putInt(KEY_OVERNIGHT_RELAY_HUB_END_HOUR, 7)
            .putInt(KEY_OVERNIGHT_RELAY_HUB_END_MINUTE, 0)
            .putString(KEY_OVERNIGHT_DISPLAY_MODE, "stats")
            .putString(KEY_OVERNIGHT_DISPLAY_THEME, "dark")
            .putInt(KEY_OVERNIGHT_ROTATION_INDEX, 0)
            
            // Postman mode
            .putBoolean(KEY_POSTMAN_MODE, false)
            
            // Send mode & throttle
            .putString(KEY_SEND_MODE, SEND_MODE_BOTH)
            .putString(KEY_BACKGROUND_RELIABILITY, BACKGROUND_RELIABILITY_BATTERY_SAVER)
            .putInt(KEY_CONTACT_THROTTLE_LIMIT, DEFAULT_CONTACT_THROTTLE_MSGS_PER_MIN)
            .putInt(KEY_WIFI_AWARE_CHUNK_SIZE, DEFAULT_WIFI_AWARE_CHUNK_SIZE)
            
            // CRITICAL: Reset activity timestamp to prevent locking
            .putLong(KEY_LAST_ACTIVITY_TIME, System.currentTimeMillis())
            
            .commit()
    }

    fun isOvernightRelayHubEnabled(): Boolean = prefs.getBoolean(KEY_OVERNIGHT_RELAY_HUB_ENABLED, false)
    fun setOvernightRelayHubEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_OVERNIGHT_RELAY_HUB_ENABLED, enabled).apply()
    }

    fun getOvernightRelayHubStartHour(): Int = prefs.getInt(KEY_OVERNIGHT_RELAY_HUB_START_HOUR, 23)
    fun setOvernightRelayHubStartHour(hour: Int) {
        // require throws IllegalArgumentException before anything is written, so an out-of-range
        // hour or minute leaves the stored time unchanged. The same applies to the three setters
        // below.
        require(hour in 0..23) { "Hour must be between 0 and 23" }
        prefs.edit().putInt(KEY_OVERNIGHT_RELAY_HUB_START_HOUR, hour).commit()
    }

    fun getOvernightRelayHubStartMinute(): Int = prefs.getInt(KEY_OVERNIGHT_RELAY_HUB_START_MINUTE, 0)
    fun setOvernightRelayHubStartMinute(minute: Int) {
        require(minute in 0..59) { "Minute must be between 0 and 59" }
        prefs.edit().putInt(KEY_OVERNIGHT_RELAY_HUB_START_MINUTE, minute).commit()
    }

    fun getOvernightRelayHubEndHour(): Int = prefs.getInt(KEY_OVERNIGHT_RELAY_HUB_END_HOUR, 7)
    fun setOvernightRelayHubEndHour(hour: Int) {
        require(hour in 0..23) { "Hour must be between 0 and 23" }
        prefs.edit().putInt(KEY_OVERNIGHT_RELAY_HUB_END_HOUR, hour).commit()
    }

    fun getOvernightRelayHubEndMinute(): Int = prefs.getInt(KEY_OVERNIGHT_RELAY_HUB_END_MINUTE, 0)
    fun setOvernightRelayHubEndMinute(minute: Int) {
        require(minute in 0..59) { "Minute must be between 0 and 59" }
        prefs.edit().putInt(KEY_OVERNIGHT_RELAY_HUB_END_MINUTE, minute).commit()
    }

    
    /**
     * Overnight Relay Hub Display Mode
     * Values: OVERNIGHT_DISPLAY_ANALOG_CLOCK, OVERNIGHT_DISPLAY_DIGITAL_CLOCK,
     *         OVERNIGHT_DISPLAY_STATS, OVERNIGHT_DISPLAY_RADAR
     */
    var overnightDisplayMode: String
        get() = prefs.getString(KEY_OVERNIGHT_DISPLAY_MODE, OVERNIGHT_DISPLAY_STATS) ?: OVERNIGHT_DISPLAY_STATS
        set(mode) {
            // Only the four display constants are accepted; anything else throws
            // IllegalArgumentException and the stored mode stays unchanged.
            require(mode in listOf(OVERNIGHT_DISPLAY_STATS, OVERNIGHT_DISPLAY_DIGITAL_CLOCK, OVERNIGHT_DISPLAY_ANALOG_CLOCK, OVERNIGHT_DISPLAY_RADAR)) {
                "Invalid display mode: $mode"
            }
            prefs.edit().putString(KEY_OVERNIGHT_DISPLAY_MODE, mode).commit()
        }

    /**
     * Display Theme (Light/Dark)
     */
    fun getOvernightDisplayTheme(): String = prefs.getString(KEY_OVERNIGHT_DISPLAY_THEME, OVERNIGHT_THEME_DARK) ?: OVERNIGHT_THEME_DARK

    fun setOvernightDisplayTheme(theme: String) {
        // Accepts only the two overnight theme constants. Their strings equal THEME_LIGHT and
        // THEME_DARK, but they are stored under a separate key from the app theme.
        require(theme in listOf(OVERNIGHT_THEME_LIGHT, OVERNIGHT_THEME_DARK)) {
            "Invalid theme: $theme"
        }
        prefs.edit().putString(KEY_OVERNIGHT_DISPLAY_THEME, theme).commit()
    }

    /**
     * Keep Screen On Preference
     */
    fun getOvernightKeepScreenOn(): Boolean = prefs.getBoolean(KEY_OVERNIGHT_KEEP_SCREEN_ON, false)

    fun setOvernightKeepScreenOn(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_OVERNIGHT_KEEP_SCREEN_ON, enabled).apply()
    }

    /**
     * Rotation Display Modes Index
     * Tracks which mode is currently displayed in rotation
     */
    fun getOvernightRotationIndex(): Int = prefs.getInt(KEY_OVERNIGHT_ROTATION_INDEX, 0)

    /**
     * Stored as given with no bounds check, and committed synchronously.
     */
    fun setOvernightRotationIndex(index: Int) {
        prefs.edit().putInt(KEY_OVERNIGHT_ROTATION_INDEX, index).commit()
    }

    
    /**
     * Message Retention Unit
     * Values: RETENTION_UNIT_HOURS, RETENTION_UNIT_DAYS, RETENTION_UNIT_MONTHS, RETENTION_UNIT_YEARS
     */
    fun getMessageRetentionUnit(): String = prefs.getString(KEY_MESSAGE_RETENTION_UNIT, DEFAULT_RETENTION_UNIT) ?: DEFAULT_RETENTION_UNIT

    /**
     * Changing the unit also restarts the warning clock by stamping the change time. It also sets
     * the ignored value to -1, which no non-negative day count equals, so an earlier ignore stops
     * applying.
     */
    fun setMessageRetentionUnit(unit: String) {
        prefs.edit()
            .putString(KEY_MESSAGE_RETENTION_UNIT, unit)
            .putLong(KEY_RETENTION_SETTING_CHANGED_AT, System.currentTimeMillis())
            .putLong(KEY_RETENTION_WARNING_IGNORED_DAYS, -1L)
            .commit()
    }

    /**
     * Message Retention Value
     * Number of units (e.g., 30 means "30 days").
     */
    fun getMessageRetentionValue(): Int = prefs.getInt(KEY_MESSAGE_RETENTION_VALUE, DEFAULT_RETENTION_VALUE)

    /**
     * Same side effects as setMessageRetentionUnit: the change time is restamped and any ignored
     * day count is forgotten.
     */
    fun setMessageRetentionValue(value: Int) {
        prefs.edit()
            .putInt(KEY_MESSAGE_RETENTION_VALUE, value)
            .putLong(KEY_RETENTION_SETTING_CHANGED_AT, System.currentTimeMillis())
            .putLong(KEY_RETENTION_WARNING_IGNORED_DAYS, -1L)
            .commit()
    }

    /**
     * Computes the cutoff timestamp for message retention.
     * Messages with timestamp < this value should be deleted.
     * Returns 0L if keep forever is enabled or retention value is 0.
     */
    fun getMessageRetentionCutoffTimestamp(): Long {
        if (getRetentionKeepForever()) return 0L
        val value = getMessageRetentionValue()
        if (value == 0) return 0L
        val now = System.currentTimeMillis()
        // Months are fixed at 30 days and years at 365, and an unrecognized unit counts as days.
        // Example: the default 30 days uses a unit of 86,400,000 ms and gives a cutoff
        // 2,592,000,000 ms before now; 6 hours gives a cutoff 21,600,000 ms before now.
        val unitMs = when (getMessageRetentionUnit()) {
            RETENTION_UNIT_HOURS -> 60L * 60 * 1000
            RETENTION_UNIT_DAYS -> 24L * 60 * 60 * 1000
            RETENTION_UNIT_MONTHS -> 30L * 24 * 60 * 60 * 1000
            RETENTION_UNIT_YEARS -> 365L * 24 * 60 * 60 * 1000
            else -> 24L * 60 * 60 * 1000
        }
        // value is an Int multiplied by a Long, so the product is computed in Long.
        return now - (value * unitMs)
    }

    // ============ RETENTION MODEL ============

    fun getRetentionKeepForever(): Boolean = prefs.getBoolean(KEY_RETENTION_KEEP_FOREVER, false)

    fun setRetentionKeepForever(enabled: Boolean) = prefs.edit().putBoolean(KEY_RETENTION_KEEP_FOREVER, enabled).apply()

    /**
     * When the retention setting was never changed, this falls back to the account creation time,
     * which this read may stamp now.
     */
    fun getRetentionSettingChangedAt(): Long =
        prefs.getLong(KEY_RETENTION_SETTING_CHANGED_AT, accountCreatedAt)

    /**
     * Get time-based retention as raw days (not capped).
     * Hours are divided by 24, Months = 30 days, Years = 365 days.
     */
    fun getRetentionInDays(): Long {
        val value = getMessageRetentionValue().toLong()
        // Hours truncate toward zero: 36 hours gives 1 day and 23 hours gives 0. As further
        // examples, 2 months gives 60, 1 year gives 365, and an unknown unit passes the value
        // through as days.
        return when (getMessageRetentionUnit()) {
            RETENTION_UNIT_HOURS -> value / 24
            RETENTION_UNIT_DAYS -> value
            RETENTION_UNIT_MONTHS -> value * 30
            RETENTION_UNIT_YEARS -> value * 365
            else -> value
        }
    }

    /**
     * Returns true if the retention warning should be shown.
     *
     * Conditions (all must be true):
     * 1. retentionKeepForever is false
     * 2. retention in days > 10
     * 3. Current time is NOT within the snooze window
     * 4. Current value is NOT the ignored value
     * 5. At most 10 days remain of the retention period since the setting was changed
     */

    fun shouldShowRetentionWarning(): Boolean {
        if (getRetentionKeepForever()) return false

        val currentTimeDays = getRetentionInDays()
        // Retention of 10 days or less never warns; for example, 240 hours converts to 10 days and
        // returns false here.
        if (currentTimeDays <= 10L) return false

        val snoozedUntil = prefs.getLong(KEY_RETENTION_WARNING_SNOOZED_UNTIL, 0L)
        if (snoozedUntil > System.currentTimeMillis()) return false

        val ignored = prefs.getLong(KEY_RETENTION_WARNING_IGNORED_DAYS, -1L)
        // ignoreRetentionWarning stores the day count in effect at that time. Changing to a
        // different retention length brings the warning back, and both retention setters also
        // reset this to -1.
        if (ignored == currentTimeDays) return false

        val changedAt = getRetentionSettingChangedAt()
        // Counts whole days, truncated. Example: a 30-day retention changed 21 days ago leaves 30
        // - 21 = 9, which is at most 10, so the warning shows; if it was changed 15 days ago, 15
        // is left and it does not. Once the days since the change exceed the retention, the
        // difference goes negative and the check stays true.
        val daysSinceChange = (System.currentTimeMillis() - changedAt) / (24L * 60 * 60 * 1000)
        return currentTimeDays - daysSinceChange <= 10L
    }


    /**
     * Suppresses the warning for 24 hours; after that the other conditions apply again.
     */
    fun snoozeRetentionWarning() {
        val until = System.currentTimeMillis() + 24L * 60 * 60 * 1000
        prefs.edit().putLong(KEY_RETENTION_WARNING_SNOOZED_UNTIL, until).apply()
    }

    /**
     * Records the current retention length in days. The warning stays hidden until that length
     * changes or a retention setter resets the value.
     */
    fun ignoreRetentionWarning() {
        val currentTimeDays = getRetentionInDays()
        prefs.edit().putLong(KEY_RETENTION_WARNING_IGNORED_DAYS, currentTimeDays).apply()
    }

    /**
     * Send Mode - controls how app sends messages
     * Values: SEND_MODE_DIRECT_ONLY, SEND_MODE_MESH_ONLY, SEND_MODE_BOTH
     */
    fun getSendMode(): String = prefs.getString(KEY_SEND_MODE, SEND_MODE_BOTH) ?: SEND_MODE_BOTH

    /**
     * Any value other than the three send-mode constants throws IllegalArgumentException before
     * anything is written.
     */
    fun setSendMode(mode: String) {
        require(mode in listOf(SEND_MODE_DIRECT_ONLY, SEND_MODE_MESH_ONLY, SEND_MODE_BOTH)) {
            "Invalid send mode: $mode"
        }
        prefs.edit().putString(KEY_SEND_MODE, mode).commit()
        DebugLogger.d("UserPreferences", "Send mode changed to: $mode")
    }

    /**
     * Background Reliability Mode
     * Values: BACKGROUND_RELIABILITY_BATTERY_SAVER, BACKGROUND_RELIABILITY_HYBRID,
     *         BACKGROUND_RELIABILITY_BALANCED, BACKGROUND_RELIABILITY_MAXIMUM
     */
    val backgroundReliability: String
        get() = prefs.getString(KEY_BACKGROUND_RELIABILITY, BACKGROUND_RELIABILITY_BATTERY_SAVER)
            ?: BACKGROUND_RELIABILITY_BATTERY_SAVER

    /**
     * Validates against the four reliability constants, commits, then sends
     * BACKGROUND_RELIABILITY_CHANGED to RelayForegroundService, so the value is saved before the
     * service is told. If the service fails to start, the error is logged and the saved mode is
     * not undone.
     */
    fun setBackgroundReliability(mode: String) {
        require(mode in listOf(BACKGROUND_RELIABILITY_BATTERY_SAVER, BACKGROUND_RELIABILITY_HYBRID, BACKGROUND_RELIABILITY_BALANCED, BACKGROUND_RELIABILITY_MAXIMUM)) {
            "Invalid background reliability mode: $mode"
        }
        prefs.edit().putString(KEY_BACKGROUND_RELIABILITY, mode).commit()
        DebugLogger.d("UserPreferences", "Background reliability mode changed to: $mode")

        // Notify the relay service of the new mode
        try {
            val intent = Intent(context, com.dralato.app.service.RelayForegroundService::class.java).apply {
                action = "com.dralato.app.service.BACKGROUND_RELIABILITY_CHANGED"
            }
            context.startService(intent)
            DebugLogger.d("UserPreferences", "Sent BACKGROUND_RELIABILITY_CHANGED intent to service")
        } catch (e: Exception) {
            DebugLogger.e("UserPreferences", "Failed to notify service of background reliability change", e)
        }
    }

    /**
     * Onboarding completion status
     */
    fun isOnboardingComplete(): Boolean = prefs.getBoolean(KEY_ONBOARDING_COMPLETE, false)
    
    fun setOnboardingComplete(complete: Boolean) {
        prefs.edit().putBoolean(KEY_ONBOARDING_COMPLETE, complete).apply()
    }

    /**
     * Per-identity contact throttling limit (messages per minute)
     * Range: 10-60
     */
    var contactThrottleLimit: Int
        get() = prefs.getInt(KEY_CONTACT_THROTTLE_LIMIT, DEFAULT_CONTACT_THROTTLE_MSGS_PER_MIN).coerceIn(MIN_CONTACT_THROTTLE_MSGS_PER_MIN, MAX_CONTACT_THROTTLE_MSGS_PER_MIN)
        set(value) {
            // The setter and the getter both clamp to 10..60, so even a stored out-of-range value
            // reads in range. Setting 5 stores 10, and setting 100 stores 60.
            val clamped = value.coerceIn(MIN_CONTACT_THROTTLE_MSGS_PER_MIN, MAX_CONTACT_THROTTLE_MSGS_PER_MIN)
            prefs.edit().putInt(KEY_CONTACT_THROTTLE_LIMIT, clamped).commit()
            DebugLogger.d("UserPreferences", "Contact throttle limit changed to: $clamped msgs/min")
        }
    
    /**
     * WiFi Aware chunk size for large transfers (images, files).
     * Default: 140 bytes
     * Range: 100-9999 bytes
     */
    var wifiAwareChunkSize: Int
        get() = prefs.getInt(KEY_WIFI_AWARE_CHUNK_SIZE, DEFAULT_WIFI_AWARE_CHUNK_SIZE).coerceIn(MIN_WIFI_AWARE_CHUNK_SIZE, MAX_WIFI_AWARE_CHUNK_SIZE)
        set(value) {
            // Clamped to 100..9999 on write and again on read: 50 stores 100, and 20000 stores
            // 9999.
            val clamped = value.coerceIn(MIN_WIFI_AWARE_CHUNK_SIZE, MAX_WIFI_AWARE_CHUNK_SIZE)
            prefs.edit().putInt(KEY_WIFI_AWARE_CHUNK_SIZE, clamped).commit()
            DebugLogger.d("UserPreferences", "WiFi Aware chunk size changed to: $clamped bytes")
        }
    
    companion object {
        private const val KEY_THEME_MODE = "theme_mode"
        private const val KEY_COLOR_PRESET = "color_preset"
        private const val KEY_FIRST_MESSAGE_DIALOG_SHOWN = "first_message_dialog_shown"
        private const val KEY_FIRST_GROUP_CREATED = "first_group_created"
        private const val KEY_FONT_SIZE = "font_size"
        private const val KEY_TIPS_ENABLED = "tips_enabled"
        private const val KEY_MESSAGE_PREVIEWS_ENABLED = "message_previews_enabled"
        private const val KEY_IN_CHAT_SOUNDS_ENABLED = "in_chat_sounds_enabled"
        private const val KEY_BREAK_LINKS_ENABLED = "break_links_enabled"
        private const val KEY_APP_LOCK_TYPE = "app_lock_type"
        private const val KEY_APP_LOCK_PIN_HASH = "app_lock_pin_hash"
        private const val KEY_APP_LOCK_DURESS_PIN_HASH = "app_lock_duress_pin_hash"
        private const val KEY_APP_LOCK_TOTP_SECRET = "app_lock_totp_secret"
        private const val KEY_APP_LOCK_TOTP_IV = "app_lock_totp_iv"
        private const val KEY_APP_LOCK_BIOMETRIC_ENABLED = "app_lock_biometric_enabled"
        private const val KEY_TWO_FACTOR_UNLOCK = "two_factor_unlock"
        private const val KEY_AUTO_LOCK_TIMEOUT = "auto_lock_timeout"
        private const val KEY_INTRUDER_PHOTO_ENABLED = "intruder_photo_enabled"
        private const val KEY_INTRUDER_PHOTOS_COUNT = "intruder_photos_count"
        private const val KEY_RELAY_HUB_MODE = "relay_hub_mode"
        private const val KEY_RELAY_HUB_AUTO_ENABLED = "relay_hub_auto_enabled"
        private const val KEY_RELAY_HUB_USER_DISMISSED = "relay_hub_user_dismissed"
        private const val KEY_RELAY_HUB_START_TIME = "relay_hub_start_time"
        private const val KEY_NUCLEAR_OPTION = "nuclear_option"
        private const val KEY_POSTMAN_MODE = "postman_mode"
        private const val KEY_SEND_MODE = "send_mode"
        private const val KEY_BACKGROUND_RELIABILITY = "background_reliability"
        private const val KEY_ONBOARDING_COMPLETE = "onboarding_complete"
        private const val KEY_LOCK_ON_SCREEN_OFF = "lock_on_screen_off"
        private const val KEY_LOCK_WHEN_LEAVING_APP = "lock_when_leaving_app"
        private const val KEY_HIDE_SENDER_IN_NOTIFICATIONS = "hide_sender_in_notifications"
        private const val KEY_BLOCK_SCREENSHOTS = "block_screenshots"
        private const val KEY_INCOGNITO_KEYBOARD = "incognito_keyboard"
        private const val KEY_SETTINGS_LOCK_ENABLED = "settings_lock_enabled"
        private const val KEY_OVERNIGHT_RELAY_HUB_END_HOUR = "overnight_relay_hub_end_hour"
        private const val KEY_OVERNIGHT_RELAY_HUB_END_MINUTE = "overnight_relay_hub_end_minute"
        private const val KEY_OVERNIGHT_RELAY_HUB_START_MINUTE = "overnight_relay_hub_start_minute"
        private const val KEY_OVERNIGHT_RELAY_HUB_START_HOUR = "overnight_relay_hub_start_hour"
        private const val KEY_OVERNIGHT_RELAY_HUB_ENABLED = "overnight_relay_hub_enabled"
        private const val KEY_PERSISTENT_NOTIFICATION = "persistent_notification"

        // Activity tracking for inactivity timeout
        private const val KEY_LAST_ACTIVITY_TIME = "last_activity_time"
        
        // Failed attempts notification tracking (cleared by clearFailedAttemptsNotification)
        private const val KEY_FAILED_ATTEMPTS_SINCE_UNLOCK = "failed_attempts_since_unlock"
        private const val KEY_LAST_FAILED_ATTEMPT_TIME = "last_failed_attempt_time"

        // Device nonce for clone detection
        private const val KEY_DEVICE_NONCE = "device_nonce"
        /**
         * Counted in hex characters. getOrCreateDeviceNonce generates half as many random bytes,
         * 4, since each byte becomes two characters.
         */
        private const val DEVICE_NONCE_LENGTH = 8

        private const val KEY_LAST_LOCKED_SOS_TIME = "last_locked_sos_time"

        // SOS preference
        private const val KEY_SOS_ENABLED = "sos_enabled"

        private const val KEY_FAILED_UNLOCK_ATTEMPTS = "failed_unlock_attempts"
        private const val KEY_LOCKOUT_END_TIME = "lockout_end_time"
        private const val KEY_LOCKOUT_LEVEL = "lockout_level"

        private const val KEY_ACCOUNT_CREATED_AT = "account_created_at"
        private const val KEY_ACHIEVEMENTS_HIDDEN = "achievements_hidden"
        private const val KEY_LAST_BACKUP_TIME = "last_backup_time"

        private const val KEY_BACKUP_REMINDER_SNOOZED_UNTIL = "backup_reminder_snoozed_until"
        private const val KEY_BACKUP_REMINDER_DISABLED = "backup_reminder_disabled"
        private const val KEY_BMC_NEVER_ASK = "bmc_never_ask"
        private const val KEY_BMC_REMIND_LATER_AT = "bmc_remind_later_at"
        
        // Username and signature for contact identity
        private const val KEY_USERNAME = "username"
        private const val KEY_USERNAME_SIGNATURE = "username_signature"
        private const val KEY_MESSAGE_RETENTION_UNIT = "message_retention_unit"
        private const val KEY_MESSAGE_RETENTION_VALUE = "message_retention_value"
        private const val KEY_OVERNIGHT_DISPLAY_MODE = "overnight_display_mode"
        private const val KEY_OVERNIGHT_DISPLAY_THEME = "overnight_display_theme"
        private const val KEY_OVERNIGHT_KEEP_SCREEN_ON = "overnight_keep_screen_on"
        private const val KEY_OVERNIGHT_ROTATION_INDEX = "overnight_rotation_index"
        private const val KEY_CONTACT_THROTTLE_LIMIT = "contact_throttle_limit"
        private const val KEY_WIFI_AWARE_CHUNK_SIZE = "wifi_aware_chunk_size"

        // Retention model keys
        private const val KEY_RETENTION_KEEP_FOREVER = "retention_keep_forever"
        /**
         * Epoch millis of the last retention unit or value change; shouldShowRetentionWarning
         * counts days from it.
         */
        private const val KEY_RETENTION_SETTING_CHANGED_AT = "retention_setting_changed_at"
        private const val KEY_RETENTION_WARNING_SNOOZED_UNTIL = "retention_warning_snoozed_until"
        /**
         * Holds a day count, or -1 when nothing is ignored.
         */
        private const val KEY_RETENTION_WARNING_IGNORED_DAYS = "retention_warning_ignored_days"

        // App Lock Type Constants
        const val APP_LOCK_NONE = "none"
        const val APP_LOCK_PIN = "pin"
        const val APP_LOCK_AUTHENTICATOR = "authenticator"

        // Auto-Lock Timeout Constants (in milliseconds)
        const val AUTO_LOCK_1_MIN = 1 * 60 * 1000L
        const val AUTO_LOCK_5_MIN = 5 * 60 * 1000L
        const val AUTO_LOCK_15_MIN = 15 * 60 * 1000L
        const val AUTO_LOCK_30_MIN = 30 * 60 * 1000L
        /**
         * Marker that shouldLockDueToInactivity checks to skip inactivity locking. The positive
         * constants above are milliseconds, compared directly against elapsed idle time.
         */
        const val AUTO_LOCK_NEVER = -1L

        // Theme Constants
        const val THEME_SYSTEM = "system"

        const val THEME_LIGHT = "light"

        const val THEME_DARK = "dark"
        
        // Font Size Constants
        const val FONT_SIZE_SMALL = "small"

        const val FONT_SIZE_MEDIUM = "medium"

        const val FONT_SIZE_LARGE = "large"

        // Overnight Relay Hub - Display Mode Constants
        const val OVERNIGHT_DISPLAY_ANALOG_CLOCK = "analog_clock"
        const val OVERNIGHT_DISPLAY_DIGITAL_CLOCK = "digital_clock"
        const val OVERNIGHT_DISPLAY_STATS = "stats"
        const val OVERNIGHT_DISPLAY_RADAR = "radar"

        /**
         * Same strings as THEME_LIGHT and THEME_DARK, but used for the separate overnight theme
         * key.
         */
        const val OVERNIGHT_THEME_LIGHT = "light"
        const val OVERNIGHT_THEME_DARK = "dark"

        // Message Retention - Unit Constants
        const val RETENTION_UNIT_HOURS = "hours"
        const val RETENTION_UNIT_DAYS = "days"
        const val RETENTION_UNIT_MONTHS = "months"
        const val RETENTION_UNIT_YEARS = "years"

        // Message Retention - Defaults
        const val DEFAULT_RETENTION_VALUE = 30
        /**
         * With DEFAULT_RETENTION_VALUE, this gives a 30-day retention when neither key is stored.
         */
        const val DEFAULT_RETENTION_UNIT = RETENTION_UNIT_DAYS

        // Send Mode Constants
        const val SEND_MODE_DIRECT_ONLY = "direct_only"
        const val SEND_MODE_MESH_ONLY = "mesh_only"
        const val SEND_MODE_BOTH = "both"

        // Background Reliability Mode Constants
        const val BACKGROUND_RELIABILITY_BATTERY_SAVER = "battery_saver"
        const val BACKGROUND_RELIABILITY_HYBRID = "hybrid"
        const val BACKGROUND_RELIABILITY_BALANCED = "balanced"
        const val BACKGROUND_RELIABILITY_MAXIMUM = "maximum"

        // Contact Throttling Constants
        const val DEFAULT_CONTACT_THROTTLE_MSGS_PER_MIN = 30
        /**
         * Bounds that contactThrottleLimit applies on both read and write.
         */
        const val MIN_CONTACT_THROTTLE_MSGS_PER_MIN = 10
        const val MAX_CONTACT_THROTTLE_MSGS_PER_MIN = 60

        // WiFi Aware Chunk Size Constants
        const val DEFAULT_WIFI_AWARE_CHUNK_SIZE = 140
        /**
         * Bounds that wifiAwareChunkSize applies on both read and write.
         */
        const val MIN_WIFI_AWARE_CHUNK_SIZE = 100
        const val MAX_WIFI_AWARE_CHUNK_SIZE = 9999
    }
}
