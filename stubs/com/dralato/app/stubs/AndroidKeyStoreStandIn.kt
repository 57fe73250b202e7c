// Stand-in for the Android Keystore, which the Robolectric host lacks (KeyStore.getInstance("AndroidKeyStore")
// throws there). It is a java.security.Provider named "AndroidKeyStore" offering what CryptographyManager asks
// of the platform one: the KeyStore (load, getKey, getCertificate), KeyGenerator "AES" and KeyPairGenerator "EC"
// initialised with a KeyGenParameterSpec. Keys are made by the JDK and kept in memory for the run; each
// Robolectric test starts with an empty store, like a fresh install. Compiled with the tests only.
package com.dralato.app.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "In-memory stand-in for the Android Keystore") {

    /** Alias → [SecretKey] or [KeyPair]. */
    private val storedKeys = ConcurrentHashMap<String, Any>()

    init {
        putService(object : Service(this, "KeyStore", NAME, StandInKeyStore::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = StandInKeyStore(storedKeys)
        })
        putService(object : Service(this, "KeyGenerator", "AES", StandInAesKeyGenerator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = StandInAesKeyGenerator(storedKeys)
        })
        putService(object : Service(this, "KeyPairGenerator", "EC", StandInEcKeyPairGenerator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = StandInEcKeyPairGenerator(storedKeys)
        })
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /** Registers a new, empty store under [NAME], replacing any earlier one. */
        fun install() {
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }

    private class StandInKeyStore(private val storedKeys: MutableMap<String, Any>) : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit

        override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val entry = storedKeys[alias]) {
            is SecretKey -> entry
            is KeyPair -> entry.private
            else -> null
        }

        override fun engineGetCertificate(alias: String): Certificate? =
            (storedKeys[alias] as? KeyPair)?.let { PublicKeyCertificate(it.public) }

        override fun engineContainsAlias(alias: String): Boolean = unsupported()
        override fun engineAliases(): Enumeration<String> = unsupported()
        override fun engineSize(): Int = unsupported()
        override fun engineIsKeyEntry(alias: String): Boolean = unsupported()
        override fun engineIsCertificateEntry(alias: String): Boolean = unsupported()
        override fun engineDeleteEntry(alias: String) = unsupported()
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = unsupported()
        override fun engineGetCreationDate(alias: String): Date? = unsupported()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineGetCertificateAlias(cert: Certificate): String? = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()

        private fun unsupported(): Nothing = throw UnsupportedOperationException("Not offered by the AndroidKeyStore stand-in")
    }

    /** What the platform store hands back for a key pair's alias: only its public key is used. */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey(): PublicKey = key
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
        override fun toString(): String = "AndroidKeyStore stand-in certificate for ${key.algorithm} key"
    }

    private class StandInAesKeyGenerator(private val storedKeys: MutableMap<String, Any>) : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is required")

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "Not initialised" }
            val generator = KeyGenerator.getInstance("AES")
            generator.init(if (spec.keySize > 0) spec.keySize else 256)
            return generator.generateKey().also { storedKeys[spec.keystoreAlias] = it }
        }
    }

    private class StandInEcKeyPairGenerator(private val storedKeys: MutableMap<String, Any>) : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun initialize(keysize: Int, random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is required")

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "Not initialised" }
            val generator = KeyPairGenerator.getInstance("EC")
            generator.initialize(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
            return generator.generateKeyPair().also { storedKeys[spec.keystoreAlias] = it }
        }
    }
}
