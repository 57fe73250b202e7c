package com.dralato.app.backup

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.cryptography.EncryptedMessage
import com.dralato.app.database.ContactEntity
import com.dralato.app.database.DralatoDatabase
import com.dralato.app.database.DralatoRepository
import com.dralato.app.database.GroupEntity
import com.dralato.app.database.GroupMembershipEntity
import com.dralato.app.database.GroupMessageEntity
import com.dralato.app.database.MessageDirection
import com.dralato.app.database.MessageEntity
import com.dralato.app.database.MessageStatus
import com.dralato.app.stubs.AndroidKeyStoreStandIn
import com.dralato.app.util.AchievementId
import com.dralato.app.util.AchievementManager
import com.dralato.app.util.BackupFileManager
import com.dralato.app.util.StatKey
import com.dralato.app.util.StatsManager
import com.dralato.app.util.UserPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupManagerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = UserPreferences(context)
    private val database = DralatoDatabase.getDatabase(context)
    private val repository = DralatoRepository(database)
    private val crypto = CryptographyManager(context)
    private val achievements = AchievementManager(context)
    private val stats = StatsManager(context, achievements)
    private val backups = BackupManager(context, repository, crypto, stats, achievements)
    private val password = "Correct horse 1"
    private val bob = "bob-key"

    @Before
    fun setUp() = runBlocking {
        withContext(Dispatchers.IO) { database.clearAllTables() }
        prefs.setUsernameAndSignature("ann", crypto.signMessage("ann"))
        repository.saveContact(ContactEntity(bob, "bob", "signature", 1L, 2L, nickname = "Bobby"))
    }

    /** What a restore must not find written: an empty database and another user on this phone. */
    private suspend fun emptyThePhone() {
        withContext(Dispatchers.IO) { database.clearAllTables() }
        stats.wipeAll()
        achievements.wipeAll()
        val (otherPublic, otherPrivate) = crypto.generateGroupKeyPair()
        crypto.restorePrivateKeyFromBase64(otherPrivate, otherPublic)
        prefs.setUsernameAndSignature("someone", crypto.signMessage("someone"))
    }

    private suspend fun assertNothingWritten(result: RestoreResult) {
        assertTrue(result.toString(), result is RestoreResult.Failed)
        assertTrue(repository.getAllContactsSync().isEmpty())
        assertEquals("someone", prefs.getUsername())
    }

    @Test
    fun backupSavedToAFileRestoresEverything() = runBlocking {
        val identity = crypto.getPublicKeyString()
        val (groupKey, groupPrivateKey) = crypto.generateGroupKeyPair()
        val stored = crypto.encryptGroupPrivateKeyForStorage(groupPrivateKey)
        repository.saveGroupChat(GroupEntity(groupKey, "hikers", "${stored.ciphertext}:${stored.iv}", 3L, true, identity))
        repository.addGroupMember(GroupMembershipEntity(groupKey, bob, "bob", 4L, true))
        repository.saveMessage(MessageEntity("m1", bob, MessageDirection.SENT, "c1", "hi bob", 5L, 1, MessageStatus.SENT))
        repository.saveGroupChatMessage(GroupMessageEntity("g1", groupKey, bob, "c2", "hi all", 6L))
        stats.increment(StatKey.MESSAGES_SENT, 3)
        achievements.award(AchievementId.FIRST_CONTACT)

        val created = backups.createBackup(password, true, true) as BackupResult.Success
        assertTrue(created.backupCode, created.backupCode.matches(Regex("[0-9A-F]{4}(-[0-9A-F]{4}){7}")))
        val files = BackupFileManager(context)
        files.saveBackup(created.encryptedData)
        val encrypted = backups.importFromJson(files.readBackupFile(files.getAllBackups().single()))
        emptyThePhone()

        assertEquals(RestoreResult.Success(1, 1, 2, true), backups.restoreBackup(encrypted, password, created.backupCode))
        assertEquals("Bobby", repository.getContact(bob)!!.nickname)
        val group = repository.getGroupChat(groupKey)!!
        val (ciphertext, iv) = group.groupPrivateKey.split(":")
        assertEquals(groupPrivateKey, crypto.decryptGroupPrivateKeyFromStorage(EncryptedMessage(ciphertext, iv)))
        assertEquals(listOf(bob), repository.getGroupChatMembers(groupKey).map { it.memberPublicKey })
        assertEquals("hi bob", repository.getMessage("m1")!!.plaintextContent)
        assertEquals("hi all", repository.getGroupChatMessage("g1")!!.plaintextContent)
        assertEquals(3L, stats.get(StatKey.MESSAGES_SENT))
        assertTrue(achievements.isEarned(AchievementId.FIRST_CONTACT))
        assertEquals("ann", prefs.getUsername())
        assertEquals(identity, CryptographyManager(context).getPublicKeyString())
    }

    @Test
    fun wrongSecretsOrAlteredDataRestoreNothing() = runBlocking {
        assertTrue(backups.createBackup("short1A", true, true) is BackupResult.Failed)
        val created = backups.createBackup(password, true, true) as BackupResult.Success
        val encrypted = created.encryptedData
        emptyThePhone()

        assertNothingWritten(backups.restoreBackup(encrypted, "Correct horse 2", created.backupCode))
        assertNothingWritten(backups.restoreBackup(encrypted, password, created.backupCode.replaceRange(0, 1, if (created.backupCode[0] == 'A') "B" else "A")))
        val altered = encrypted.copy(authTag = encrypted.authTag.replaceRange(0, 1, if (encrypted.authTag[0] == 'A') "B" else "A"))
        assertNothingWritten(backups.restoreBackup(altered, password, created.backupCode))
    }

    @Test
    fun anotherPhoneRestoresUnverifiedWithTheCodeTypedLoosely() = runBlocking {
        repository.saveMessage(MessageEntity("m1", bob, MessageDirection.SENT, "c1", "hi bob", 5L, 1, MessageStatus.SENT))
        val created = backups.createBackup(password, false, true) as BackupResult.Success
        AndroidKeyStoreStandIn.install() // the other phone's Keystore
        emptyThePhone()

        val restored = backups.restoreBackup(created.encryptedData, password, created.backupCode.replace("-", "").lowercase())

        assertEquals(RestoreResult.Success(1, 0, 0, false), restored)
    }

    @Test
    fun overLimitOrUnsignedBackupsAreRefusedBeforeAnythingIsWritten() = runBlocking {
        val (publicKey, privateKey) = crypto.generateGroupKeyPair()
        val contact = ContactBackup(bob, "bob", null, null, false, false, 1L)
        val unsigned = DralatoBackup(username = "eve", privateKeyBase64 = privateKey, publicKey = publicKey,
            contacts = listOf(contact), groups = emptyList(), createdAt = 1L, deviceInfo = null)
        val overLimit = unsigned.copy(contacts = List(10_001) { contact }, deviceSignature = "c2ln")
        val code = "0123456789abcdef0123456789abcdef"
        emptyThePhone()

        for (backup in listOf(unsigned, overLimit)) {
            assertNothingWritten(backups.restoreBackup(encrypt(backup, code), password, code))
        }
    }

    /** The backup encryption of [BackupManager] itself. */
    private fun encrypt(backup: DralatoBackup, code: String): EncryptedBackup {
        val method = BackupManager::class.java.getDeclaredMethod("encryptBackup", String::class.java, String::class.java, String::class.java)
        method.isAccessible = true
        return method.invoke(backups, Json.encodeToString(DralatoBackup.serializer(), backup), password, code) as EncryptedBackup
    }
}
