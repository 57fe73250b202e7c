package com.dralato.app.util

import android.content.Context
import android.util.Base64
import com.dralato.app.database.DralatoDatabase
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * Checks App Lock credentials: a PIN (salted PBKDF2 hash in [UserPreferences]) or an authenticator
 * code (RFC 6238 TOTP over the Keystore-protected secret).
 *
 * The duress PIN unlocks too, after wiping the app back to a fresh install: database, backups,
 * intruder photos, stats, achievements and preferences. The identity key, username and lock
 * settings stay, and the duress PIN becomes the App Lock PIN.
 */
class AppLockManager(
    private val context: Context,
    private val statsManager: StatsManager,
    private val achievementManager: AchievementManager,
) {

    private val userPreferences = UserPreferences(context)

    @Volatile
    private var duressTriggered = false

    /** A new salted hash of [pin], as `setupPinLock`, `setupDuressPin` and `changePinHash` store it. */
    fun hashPin(pin: String): String {
        val salt = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }
        return encode(salt) + ":" + encode(pbkdf2(pin, salt))
    }

    /**
     * True for the App Lock PIN, and for the duress PIN once the duress wipe has finished; from then
     * on the duress PIN is the App Lock PIN.
     */
    fun verifyPin(pin: String): Boolean {
        if (pinMatches(pin, userPreferences.getPinHash())) return true
        if (pinMatches(pin, userPreferences.getDuressHash())) {
            DebugLogger.w("AppLock", "Duress PIN entered - wiping app data")
            duressTriggered = true
            wipeForDuress()
            return true
        }
        return false
    }

    /** True when [code] is the authenticator code of the current 30 s step or of a neighbouring one. */
    fun verifyTotpCode(code: String): Boolean {
        val secret = userPreferences.getTotpSecret() ?: return false
        val step = System.currentTimeMillis() / 1000 / TOTP_STEP_SECONDS
        return (step - 1..step + 1).any { MessageDigest.isEqual(totpCode(secret, it).toByteArray(), code.toByteArray()) }
    }

    fun wasDuressTriggered(): Boolean = duressTriggered

    /** A new random authenticator secret in Base32, as authenticator apps and [verifyTotpCode] take it. */
    fun generateTotpSecret(): String {
        val bytes = ByteArray(TOTP_SECRET_BYTES).also { SecureRandom().nextBytes(it) }
        return encodeBase32(bytes)
    }

    /**
     * [verifyTotpCode] against a [secret] not stored yet: the authenticator set-up checks a code
     * before `setupAuthenticatorLock` stores the secret.
     */
    fun verifyTotpCode(secret: String, code: String): Boolean {
        val step = System.currentTimeMillis() / 1000 / TOTP_STEP_SECONDS
        return (step - 1..step + 1).any { MessageDigest.isEqual(totpCode(secret, it).toByteArray(), code.toByteArray()) }
    }

    /** True when [candidate] is the App Lock PIN. Unlike [verifyPin] it never runs the duress path. */
    fun matchesPin(candidate: String): Boolean = pinMatches(candidate, userPreferences.getPinHash())

    private fun pinMatches(pin: String, storedHash: String?): Boolean {
        val parts = storedHash?.split(":") ?: return false
        if (parts.size != 2) return false
        return MessageDigest.isEqual(pbkdf2(pin, decode(parts[0])), decode(parts[1]))
    }

    /** Resets the app to a fresh install; returns once everything is gone. */
    private fun wipeForDuress() {
        // Room refuses clearAllTables on the main thread, which is where the lock screen calls from.
        runBlocking(Dispatchers.IO) {
            DralatoDatabase.getDatabase(context).clearAllTables()
        }
        BackupFileManager(context).deleteAllBackups()
        IntruderPhotoManager(context).deleteAllPhotos()
        statsManager.wipeAll()
        achievementManager.wipeAll()
        val duressHash = userPreferences.getDuressHash()
        userPreferences.resetForDuressWipe()
        // "The Duress PIN will work as the App Lock pin after it has been triggered."
        duressHash?.let { userPreferences.setupPinLock(it) }
        userPreferences.clearDuressPin()
        DebugLogger.i("AppLock", "Duress wipe complete")
    }

    private fun pbkdf2(pin: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(pin.toCharArray(), salt, PBKDF2_ITERATIONS, HASH_BITS)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    }

    private fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun decode(base64: String): ByteArray = Base64.decode(base64, Base64.NO_WRAP)

    companion object {
        private const val SALT_BYTES = 16
        private const val HASH_BITS = 256
        private const val PBKDF2_ITERATIONS = 100_000
        private const val TOTP_STEP_SECONDS = 30L
        private const val TOTP_DIGITS = 6
        private const val TOTP_MODULUS = 1_000_000
        private const val BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        private const val TOTP_SECRET_BYTES = 20

        /** RFC 6238 code (HMAC-SHA1, [TOTP_DIGITS] digits) of a Base32 secret for one time step. */
        internal fun totpCode(secretBase32: String, timeStep: Long): String {
            val mac = Mac.getInstance("HmacSHA1")
            mac.init(SecretKeySpec(decodeBase32(secretBase32), "HmacSHA1"))
            val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeStep).array())
            val offset = hash.last().toInt() and 0x0f
            val binary = ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
            return (binary % TOTP_MODULUS).toString().padStart(TOTP_DIGITS, '0')
        }

        /** RFC 4648 Base32 without padding. */
        private fun encodeBase32(bytes: ByteArray): String {
            val out = StringBuilder()
            var buffer = 0
            var bits = 0
            for (b in bytes) {
                buffer = (buffer shl 8) or (b.toInt() and 0xff)
                bits += 8
                while (bits >= 5) {
                    bits -= 5
                    out.append(BASE32_ALPHABET[(buffer shr bits) and 0x1f])
                }
            }
            if (bits > 0) out.append(BASE32_ALPHABET[(buffer shl (5 - bits)) and 0x1f])
            return out.toString()
        }

        /** RFC 4648 Base32, as authenticator apps take it (case, spaces and padding ignored). */
        private fun decodeBase32(text: String): ByteArray {
            val out = java.io.ByteArrayOutputStream()
            var buffer = 0
            var bits = 0
            for (c in text.uppercase()) {
                if (c == '=' || c == ' ') continue
                val value = BASE32_ALPHABET.indexOf(c)
                require(value >= 0) { "Invalid Base32 character" }
                buffer = (buffer shl 5) or value
                bits += 5
                if (bits >= 8) {
                    bits -= 8
                    out.write((buffer shr bits) and 0xff)
                }
            }
            return out.toByteArray()
        }
    }
}
