package com.dralato.app.util

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.test.core.app.ApplicationProvider
import com.dralato.app.backup.EncryptedBackup
import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.database.ContactEntity
import com.dralato.app.database.DralatoDatabase
import com.dralato.app.database.DralatoRepository
import com.dralato.app.ui.AppLockScreenUnlockAttempt
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLockManagerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = UserPreferences(context)
    private val achievements = AchievementManager(context)
    private val stats = StatsManager(context, achievements)
    private val appLock = AppLockManager(context, stats, achievements)
    private val code = mutableStateOf("")
    private val lockedOut = mutableStateOf(false)
    private val lockoutSeconds = mutableStateOf(0)
    private val error = mutableStateOf<String?>(null)
    private var unlocks = 0
    private val owner = object : LifecycleOwner {
        override val lifecycle = LifecycleRegistry.createUnsafe(this).apply { currentState = Lifecycle.State.RESUMED }
    }

    /** The unlock button of the lock screen. */
    private fun enter(entered: String, isPinLock: Boolean = true) {
        code.value = entered
        AppLockScreenUnlockAttempt(isPinLock, appLock, prefs, { unlocks++ }, IntruderPhotoManager(context), owner,
            code, lockedOut, lockoutSeconds, error).invoke()
    }

    @Test
    fun rightPinUnlocksAndWrongPinsLockOut() {
        prefs.setupPinLock(appLock.hashPin("2468"))

        enter("1111")
        assertEquals(listOf(0, 1), listOf(unlocks, prefs.getFailedUnlockAttempts()))
        assertEquals("Incorrect PIN", error.value)
        assertEquals("", code.value)
        repeat(4) { enter("1111") }
        assertEquals(true to 30, lockedOut.value to lockoutSeconds.value)
        repeat(5) { enter("1111") }
        assertEquals(60, lockoutSeconds.value)

        enter("2468")
        assertEquals(1, unlocks)
        assertEquals(0, prefs.getFailedUnlockAttempts())
        assertFalse(prefs.isLockedOut())
    }

    @Test
    fun authenticatorCodeOfTheCurrentOrANeighbouringStepUnlocks() {
        val secret = "JBSWY3DPEHPK3PXP"
        prefs.setupAuthenticatorLock(secret)

        for (offset in -1L..1L) enter(AppLockManager.totpCode(secret, System.currentTimeMillis() / 30_000 + offset), isPinLock = false)
        assertEquals(3, unlocks)
        enter(AppLockManager.totpCode(secret, System.currentTimeMillis() / 30_000 - 3), isPinLock = false)
        assertEquals(3, unlocks)
        assertEquals("Invalid code", error.value)
    }

    @Test
    fun totpCodesMatchTheRfc6238Sha1Vectors() {
        val secret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ" // "12345678901234567890"
        val vectors = mapOf(59L to "287082", 1_111_111_109L to "081804", 1_111_111_111L to "050471",
            1_234_567_890L to "005924", 2_000_000_000L to "279037", 20_000_000_000L to "353130")

        vectors.forEach { (seconds, expected) -> assertEquals(expected, AppLockManager.totpCode(secret, seconds / 30)) }
    }

    @Test
    fun duressPinUnlocksAfterWipingTheApp() = runBlocking {
        val crypto = CryptographyManager(context)
        val identity = crypto.getPublicKeyString()
        prefs.setUsernameAndSignature("ann", crypto.signMessage("ann"))
        val database = DralatoDatabase.getDatabase(context)
        withContext(Dispatchers.IO) { database.clearAllTables() }
        val repository = DralatoRepository(database)
        repository.saveContact(ContactEntity("bob-key", "bob", "signature", 0L, 0L))
        BackupFileManager(context).saveBackup(EncryptedBackup(salt = "cw==", iv = "aQ==", encryptedData = "ZA==", authTag = "dA=="))
        File(context.filesDir, "intruder_photos").apply { mkdirs() }.resolve("intruder_1.jpg").writeText("jpeg")
        prefs.incrementIntruderPhotosCount()
        stats.increment(StatKey.MESSAGES_SENT)
        achievements.award(AchievementId.GHOST)
        prefs.setThemeMode(UserPreferences.THEME_DARK)
        prefs.setupPinLock(appLock.hashPin("1111"))
        prefs.setupDuressPin(appLock.hashPin("9999"))

        enter("9999")

        assertEquals(1, unlocks)
        assertTrue(appLock.wasDuressTriggered())
        assertTrue(repository.getAllContactsSync().isEmpty())
        assertEquals(0, BackupFileManager(context).getBackupCount())
        assertTrue(IntruderPhotoManager(context).getAllPhotos().isEmpty())
        assertEquals(0, prefs.getIntruderPhotosCount())
        assertEquals(0L, StatsManager(context, achievements).get(StatKey.MESSAGES_SENT))
        assertFalse(AchievementManager(context).isEarned(AchievementId.GHOST))
        assertEquals(UserPreferences.THEME_LIGHT, prefs.getThemeMode())
        assertEquals("ann", prefs.getUsername())
        assertEquals(identity, CryptographyManager(context).getPublicKeyString())
        enter("9999")
        assertEquals(2, unlocks)
        assertFalse(appLock.verifyPin("1111"))
    }
}
