package com.dralato.app.cryptography

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.test.core.app.ApplicationProvider
import com.dralato.app.protocol.DralatoProtocol
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptographyManagerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val alice = CryptographyManager(context)
    private val bob = CryptographyManager(otherPhone("bob"))
    private val carol = CryptographyManager(otherPhone("carol"))

    /** Another phone: its own private storage, so its own identity key. */
    private fun otherPhone(name: String): Context = object : ContextWrapper(context) {
        override fun getSharedPreferences(file: String, mode: Int): SharedPreferences =
            super.getSharedPreferences("${name}_$file", mode)
    }

    @Test
    fun messageOpensOnlyForItsRecipient() {
        val encrypted = alice.encryptMessage("hello bob", bob.getPublicKeyString())

        assertEquals("hello bob", bob.decryptMessage(encrypted, alice.getPublicKeyString()))
        assertThrows(AEADBadTagException::class.java) { carol.decryptMessage(encrypted, alice.getPublicKeyString()) }
        val altered = encrypted.copy(ciphertext = alice.encryptMessage("hello eve", bob.getPublicKeyString()).ciphertext)
        assertThrows(AEADBadTagException::class.java) { bob.decryptMessage(altered, alice.getPublicKeyString()) }
    }

    @Test
    fun wireSignatureUsesTheFixedTtlAndCoversEveryField() {
        val from = alice.getPublicKeyString()
        val to = bob.getPublicKeyString()
        fun wire(msg: String, ttl: String) = listOf("dralato-v1", "id-1", from, to, msg, "iv", "1700000000000", ttl).joinToString("|")
        val signature = alice.signMessage(wire("ciphertext", "500"))

        // A relay lowers the live TTL without re-signing; the receiver checks with "500".
        assertTrue(bob.verifySignature(wire("ciphertext", "500"), signature, from))
        assertFalse(bob.verifySignature(wire("ciphertext", "497"), signature, from))
        assertFalse(bob.verifySignature(wire("ciphertexT", "500"), signature, from))
        assertFalse(bob.verifySignature(wire("ciphertext", "500"), signature, to))
    }

    @Test
    fun identityIsKeptAndPublicKeysAreX509P256() {
        val key = alice.getPublicKeyString()

        assertEquals(124, key.length)
        assertEquals(key, CryptographyManager(context).getPublicKeyString())
        // The short hash lies past the fixed 36-character header, inside the key's own bytes.
        assertEquals(key.take(36), bob.getPublicKeyString().take(36))
        assertEquals(key.substring(58, 66), DralatoProtocol.getShortHash(key))
        assertNotEquals(DralatoProtocol.getShortHash(key), DralatoProtocol.getShortHash(bob.getPublicKeyString()))
    }

    @Test
    fun groupMessageOpensWithTheGroupPrivateKey() {
        val (groupPublicKey, groupPrivateKey) = alice.generateGroupKeyPair()
        val encrypted = alice.encryptMessage("to the group", groupPublicKey)

        assertEquals("to the group", bob.decryptGroupMessage(encrypted, groupPrivateKey, alice.getPublicKeyString()))
        assertEquals("again", bob.decryptGroupMessage(alice.encryptGroupMessage("again", groupPublicKey), groupPrivateKey, alice.getPublicKeyString()))
        assertThrows(AEADBadTagException::class.java) {
            bob.decryptGroupMessage(encrypted, groupPrivateKey, carol.getPublicKeyString())
        }
    }

    @Test
    fun chainedGroupMessageOpensOnlyWithItsCounter() {
        val (groupPublicKey, groupPrivateKey) = alice.generateGroupKeyPair()
        val seed = alice.generateChainSeed()
        val encrypted = alice.encryptGroupMessageWithChain("epoch 7", groupPublicKey, alice.deriveChainKey(seed, 7))
        val sender = alice.getPublicKeyString()

        assertEquals("epoch 7", bob.decryptGroupMessageWithChain(encrypted, groupPrivateKey, sender, bob.deriveChainKey(seed, 7)))
        assertThrows(AEADBadTagException::class.java) {
            bob.decryptGroupMessageWithChain(encrypted, groupPrivateKey, sender, bob.deriveChainKey(seed, 8))
        }
        assertThrows(AEADBadTagException::class.java) { bob.decryptGroupMessage(encrypted, groupPrivateKey, sender) }
    }

    @Test
    fun groupPrivateKeyReachesAnInviteeAndIsStoredWrapped() {
        val (_, groupPrivateKey) = alice.generateGroupKeyPair()
        val invite = alice.encryptGroupPrivateKey(groupPrivateKey, bob.getPublicKeyString())
        val received = bob.decryptGroupPrivateKey(encryptedMessage = invite, senderPublicKey = alice.getPublicKeyString())
        val stored = bob.encryptGroupPrivateKeyForStorage(received)

        assertEquals(groupPrivateKey, received)
        assertNotEquals(groupPrivateKey, stored.ciphertext)
        assertEquals(groupPrivateKey, bob.decryptGroupPrivateKeyFromStorage(stored))
        val (ciphertext, iv) = bob.encryptWithKeystore("JBSWY3DPEHPK3PXP")!!
        assertEquals("JBSWY3DPEHPK3PXP", bob.decryptWithKeystore(ciphertext, iv))
    }

    @Test
    fun chainKeysAreDeterministicPerSeedAndCounter() {
        val seed = alice.generateChainSeed()

        assertEquals(alice.deriveChainKey(seed, 7), bob.deriveChainKey(seed, 7))
        assertNotEquals(alice.deriveChainKey(seed, 7), alice.deriveChainKey(seed, 8))
        assertNotEquals(alice.deriveChainKey(seed, 7), alice.deriveChainKey(alice.generateChainSeed(), 7))
    }

    @Test
    fun restoreRefusesAMismatchedPairAndTakesAMatchingOne() {
        val bobPrivate = bob.getPrivateKeyBase64()
        val bobPublic = bob.getPublicKeyString()
        val alicePublic = alice.getPublicKeyString()

        assertFalse(alice.restorePrivateKeyFromBase64(bobPrivate, carol.getPublicKeyString()))
        assertEquals(alicePublic, alice.getPublicKeyString())
        assertTrue(alice.restorePrivateKeyFromBase64(bobPrivate, bobPublic))
        assertEquals(bobPublic, CryptographyManager(context).getPublicKeyString())
        assertTrue(bob.verifySignature("name", CryptographyManager(context).signMessage("name"), bobPublic))
    }

    @Test
    fun backupSignatureVerifiesOnlyOnTheDeviceThatMadeIt() {
        val hash = ByteArray(32) { it.toByte() }
        val signature = alice.signBackupContent(hash)!!

        assertTrue(alice.verifyBackupSignature(signature, hash))
        assertFalse(alice.verifyBackupSignature(signature, hash.copyOf().also { it[0] = 9 }))
        com.dralato.app.stubs.AndroidKeyStoreStandIn.install() // another device's Keystore
        assertFalse(alice.verifyBackupSignature(signature, hash))
    }
}
