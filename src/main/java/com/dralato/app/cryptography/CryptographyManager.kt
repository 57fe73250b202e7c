package com.dralato.app.cryptography

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.dralato.app.util.DebugLogger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Cryptography for Dralato.
 *
 * - Identity: one EC P-256 key pair, used to sign (SHA256withECDSA) and for static-static ECDH.
 *   The public key is the Base64 of its X.509 encoding; the private key is a software key, kept
 *   as PKCS#8 in private storage, wrapped with an AES key that lives in the Android Keystore.
 * - Messages: AES-256-GCM (random 12-byte IV, 128-bit tag) under SHA-256 of the ECDH secret.
 * - Backups: signed with an EC key that is generated inside the Android Keystore and never leaves
 *   the device.
 *
 * Construction is cheap: keys are loaded, or created, on first use.
 */
class CryptographyManager(private val context: Context) {

    companion object {
        private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        private const val STORAGE_KEY_ALIAS = "dralato_storage_key"
        private const val DEVICE_SIGNING_KEY_ALIAS = "dralato_device_signing_key"

        private const val IDENTITY_PREFS = "dralato_identity"
        private const val KEY_PUBLIC = "public_key"
        private const val KEY_PRIVATE_WRAPPED = "private_key_wrapped"
        private const val KEY_PRIVATE_IV = "private_key_iv"

        private const val EC_CURVE = "secp256r1"
        private const val SIGNATURE_ALGORITHM = "SHA256withECDSA"
        private const val AES_TRANSFORMATION = "AES/GCM/NoPadding"
        private const val GCM_TAG_LENGTH_BITS = 128
        private const val IV_LENGTH_BYTES = 12
        private const val CHAIN_SEED_BYTES = 32
    }

    private val secureRandom = SecureRandom()

    @Volatile
    private var identity: KeyPair? = null

    // ========== Identity ==========

    fun getPublicKeyString(): String = encode(identityKeyPair().public.encoded)

    fun getPrivateKeyBase64(): String = encode(identityKeyPair().private.encoded)

    /**
     * Replaces the identity with a restored key pair. Returns false, and keeps the current
     * identity, when the two keys do not form a pair.
     */
    fun restorePrivateKeyFromBase64(privateKeyBase64: String, publicKey: String): Boolean {
        return try {
            val restored = KeyPair(decodePublicKey(publicKey), decodePrivateKey(privateKeyBase64))
            val probe = ByteArray(32).also { secureRandom.nextBytes(it) }
            val signature = Signature.getInstance(SIGNATURE_ALGORITHM).run {
                initSign(restored.private)
                update(probe)
                sign()
            }
            val matches = Signature.getInstance(SIGNATURE_ALGORITHM).run {
                initVerify(restored.public)
                update(probe)
                verify(signature)
            }
            if (!matches) {
                DebugLogger.w("CryptographyManager", "Restored private key does not match its public key")
                return false
            }
            storeIdentity(restored)
            identity = restored
            DebugLogger.i("CryptographyManager", "Identity key restored")
            true
        } catch (e: Exception) {
            DebugLogger.e("CryptographyManager", "Failed to restore private key", e)
            false
        }
    }

    private fun identityKeyPair(): KeyPair {
        identity?.let { return it }
        return synchronized(this) {
            identity ?: (loadIdentity() ?: createIdentity()).also { identity = it }
        }
    }

    private fun loadIdentity(): KeyPair? {
        val prefs = context.getSharedPreferences(IDENTITY_PREFS, Context.MODE_PRIVATE)
        val publicKey = prefs.getString(KEY_PUBLIC, null) ?: return null
        val wrapped = prefs.getString(KEY_PRIVATE_WRAPPED, null) ?: return null
        val iv = prefs.getString(KEY_PRIVATE_IV, null) ?: return null
        val privateKey = decryptWithStorageKey(wrapped, iv)
        return KeyPair(decodePublicKey(publicKey), decodePrivateKey(privateKey))
    }

    private fun createIdentity(): KeyPair {
        val keyPair = generateEcKeyPair()
        storeIdentity(keyPair)
        DebugLogger.i("CryptographyManager", "New identity key pair created")
        return keyPair
    }

    private fun storeIdentity(keyPair: KeyPair) {
        val (wrapped, iv) = encryptWithStorageKey(encode(keyPair.private.encoded))
        context.getSharedPreferences(IDENTITY_PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_PUBLIC, encode(keyPair.public.encoded))
            .putString(KEY_PRIVATE_WRAPPED, wrapped)
            .putString(KEY_PRIVATE_IV, iv)
            .commit()
    }

    // ========== Signatures ==========

    fun signMessage(data: String): String {
        val signature = Signature.getInstance(SIGNATURE_ALGORITHM)
        signature.initSign(identityKeyPair().private)
        signature.update(data.toByteArray(Charsets.UTF_8))
        return encode(signature.sign())
    }

    fun verifySignature(data: String, signatureBase64: String, senderPublicKey: String): Boolean {
        return try {
            val signature = Signature.getInstance(SIGNATURE_ALGORITHM)
            signature.initVerify(decodePublicKey(senderPublicKey))
            signature.update(data.toByteArray(Charsets.UTF_8))
            signature.verify(decode(signatureBase64))
        } catch (e: Exception) {
            DebugLogger.w("CryptographyManager", "Signature verification failed: ${e.message}")
            false
        }
    }

    // ========== Direct messages ==========

    fun encryptMessage(plaintext: String, recipientPublicKey: String): EncryptedMessage =
        aesEncrypt(plaintext, sharedKey(identityKeyPair().private, decodePublicKey(recipientPublicKey)))

    /** Throws [javax.crypto.AEADBadTagException] when the key does not fit or the data was altered. */
    fun decryptMessage(encrypted: EncryptedMessage, senderPublicKey: String): String =
        aesDecrypt(encrypted, sharedKey(identityKeyPair().private, decodePublicKey(senderPublicKey)))

    /** Hex SHA-256 of the text, the timestamp and the sender key. */
    fun generateMessageId(text: String, timestamp: Long, senderPublicKey: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$text|$timestamp|$senderPublicKey".toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    // ========== Groups ==========

    /** A new group key pair: (Base64 X.509 public key, Base64 PKCS#8 private key). */
    fun generateGroupKeyPair(): Pair<String, String> {
        val keyPair = generateEcKeyPair()
        return encode(keyPair.public.encoded) to encode(keyPair.private.encoded)
    }

    fun encryptGroupPrivateKeyForStorage(groupPrivateKey: String): EncryptedMessage {
        val (ciphertext, iv) = encryptWithStorageKey(groupPrivateKey)
        return EncryptedMessage(ciphertext = ciphertext, iv = iv)
    }

    fun decryptGroupPrivateKeyFromStorage(encrypted: EncryptedMessage): String =
        decryptWithStorageKey(encrypted.ciphertext, encrypted.iv)

    /** Encrypts a group private key for an invitee (static ECDH inviter → invitee). */
    fun encryptGroupPrivateKey(groupPrivateKey: String, recipientPublicKey: String): EncryptedMessage =
        encryptMessage(groupPrivateKey, recipientPublicKey)

    fun decryptGroupPrivateKey(encryptedMessage: EncryptedMessage, senderPublicKey: String): String =
        decryptMessage(encryptedMessage, senderPublicKey)

    /** Encrypts a message to a group: ECDH(own identity private, group public), opened by [decryptGroupMessage]. */
    fun encryptGroupMessage(plaintext: String, groupPublicKey: String): EncryptedMessage =
        encryptMessage(plaintext, groupPublicKey)

    /** Like [encryptGroupMessage], with [chainKey] mixed in; opened by [decryptGroupMessageWithChain]. */
    fun encryptGroupMessageWithChain(plaintext: String, groupPublicKey: String, chainKey: String): EncryptedMessage {
        val baseKey = sharedKey(identityKeyPair().private, decodePublicKey(groupPublicKey))
        return aesEncrypt(plaintext, chainedKey(baseKey, chainKey))
    }

    /**
     * Opens a group message, which the sender encrypted with ECDH(own identity private, group public).
     * Throws when the key does not fit.
     */
    fun decryptGroupMessage(encrypted: EncryptedMessage, groupPrivateKey: String, senderPublicKey: String): String =
        aesDecrypt(encrypted, sharedKey(decodePrivateKey(groupPrivateKey), decodePublicKey(senderPublicKey)))

    /** 32 random bytes, Base64. */
    fun generateChainSeed(): String = encode(ByteArray(CHAIN_SEED_BYTES).also { secureRandom.nextBytes(it) })

    /** HMAC-SHA256(seed, counter), Base64: every member derives the same key for a counter. */
    fun deriveChainKey(chainSeed: String, counter: Int): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(decode(chainSeed), "HmacSHA256"))
        return encode(mac.doFinal(counter.toString().toByteArray(Charsets.UTF_8)))
    }

    /** Like [decryptGroupMessage], with [chainKey] mixed into the ECDH key. Throws on failure. */
    fun decryptGroupMessageWithChain(
        encrypted: EncryptedMessage,
        groupPrivateKey: String,
        senderPublicKey: String,
        chainKey: String,
    ): String {
        val baseKey = sharedKey(decodePrivateKey(groupPrivateKey), decodePublicKey(senderPublicKey))
        return aesDecrypt(encrypted, chainedKey(baseKey, chainKey))
    }

    /** HMAC-SHA256 keyed with the chain key over the ECDH-derived key. */
    private fun chainedKey(baseKey: SecretKey, chainKey: String): SecretKey {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(decode(chainKey), "HmacSHA256"))
        return SecretKeySpec(mac.doFinal(baseKey.encoded), "AES")
    }

    // ========== Backups ==========

    /**
     * Signs a backup's content hash with the device key from the Android Keystore.
     * Returns null when the Keystore cannot be used.
     */
    fun signBackupContent(contentHash: ByteArray): String? {
        return try {
            val privateKey = deviceSigningKey().private
            val signature = Signature.getInstance(SIGNATURE_ALGORITHM)
            signature.initSign(privateKey)
            signature.update(contentHash)
            encode(signature.sign())
        } catch (e: Exception) {
            DebugLogger.e("CryptographyManager", "Failed to sign backup content", e)
            null
        }
    }

    /** True when this device's Keystore key made [signature] over [contentHash]. */
    fun verifyBackupSignature(signature: String, contentHash: ByteArray): Boolean {
        return try {
            val keyStore = loadKeyStore()
            val certificate = keyStore.getCertificate(DEVICE_SIGNING_KEY_ALIAS) ?: return false
            val verifier = Signature.getInstance(SIGNATURE_ALGORITHM)
            verifier.initVerify(certificate.publicKey)
            verifier.update(contentHash)
            verifier.verify(decode(signature))
        } catch (e: Exception) {
            DebugLogger.w("CryptographyManager", "Backup signature verification failed: ${e.message}")
            false
        }
    }

    private fun deviceSigningKey(): KeyPair {
        val keyStore = loadKeyStore()
        val existing = keyStore.getKey(DEVICE_SIGNING_KEY_ALIAS, null) as? PrivateKey
        if (existing != null) {
            return KeyPair(keyStore.getCertificate(DEVICE_SIGNING_KEY_ALIAS).publicKey, existing)
        }
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE_PROVIDER)
        generator.initialize(
            KeyGenParameterSpec.Builder(
                DEVICE_SIGNING_KEY_ALIAS,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
            )
                .setAlgorithmParameterSpec(ECGenParameterSpec(EC_CURVE))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build()
        )
        return generator.generateKeyPair()
    }

    // ========== Android Keystore ==========

    /** Encrypts with the Keystore AES key: (ciphertext, iv) Base64, or null when the Keystore cannot be used. */
    fun encryptWithKeystore(plaintext: String): Pair<String, String>? {
        return try {
            encryptWithStorageKey(plaintext)
        } catch (e: Exception) {
            DebugLogger.e("CryptographyManager", "Keystore encryption failed", e)
            null
        }
    }

    fun decryptWithKeystore(encrypted: String, iv: String): String? {
        return try {
            decryptWithStorageKey(encrypted, iv)
        } catch (e: Exception) {
            DebugLogger.e("CryptographyManager", "Keystore decryption failed", e)
            null
        }
    }

    private fun encryptWithStorageKey(plaintext: String): Pair<String, String> {
        val cipher = Cipher.getInstance(AES_TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, storageKey())
        val ciphertext = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        return encode(ciphertext) to encode(cipher.iv)
    }

    private fun decryptWithStorageKey(ciphertext: String, iv: String): String {
        val cipher = Cipher.getInstance(AES_TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, storageKey(), GCMParameterSpec(GCM_TAG_LENGTH_BITS, decode(iv)))
        return String(cipher.doFinal(decode(ciphertext)), Charsets.UTF_8)
    }

    private fun storageKey(): SecretKey {
        val keyStore = loadKeyStore()
        (keyStore.getKey(STORAGE_KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
        generator.init(
            KeyGenParameterSpec.Builder(
                STORAGE_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return generator.generateKey()
    }

    private fun loadKeyStore(): KeyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }

    // ========== Helpers ==========

    private fun generateEcKeyPair(): KeyPair {
        val generator = KeyPairGenerator.getInstance("EC")
        generator.initialize(ECGenParameterSpec(EC_CURVE), secureRandom)
        return generator.generateKeyPair()
    }

    /** AES-256 key = SHA-256 of the ECDH shared secret. */
    private fun sharedKey(privateKey: PrivateKey, publicKey: PublicKey): SecretKey {
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(privateKey)
        agreement.doPhase(publicKey, true)
        val secret = agreement.generateSecret()
        return SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret), "AES")
    }

    private fun aesEncrypt(plaintext: String, key: SecretKey): EncryptedMessage {
        val iv = ByteArray(IV_LENGTH_BYTES).also { secureRandom.nextBytes(it) }
        val cipher = Cipher.getInstance(AES_TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv))
        val ciphertext = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        return EncryptedMessage(ciphertext = encode(ciphertext), iv = encode(iv))
    }

    private fun aesDecrypt(encrypted: EncryptedMessage, key: SecretKey): String {
        val cipher = Cipher.getInstance(AES_TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_LENGTH_BITS, decode(encrypted.iv)))
        return String(cipher.doFinal(decode(encrypted.ciphertext)), Charsets.UTF_8)
    }

    private fun decodePublicKey(base64: String): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(decode(base64)))

    private fun decodePrivateKey(base64: String): PrivateKey =
        KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(decode(base64)))

    private fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun decode(base64: String): ByteArray = Base64.decode(base64, Base64.NO_WRAP)
}
