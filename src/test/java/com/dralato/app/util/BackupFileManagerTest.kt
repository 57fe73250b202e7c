package com.dralato.app.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dralato.app.backup.EncryptedBackup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupFileManagerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val files = BackupFileManager(context)
    private val backup = EncryptedBackup(salt = "c2FsdA==", iv = "aXY=", encryptedData = "ZGF0YQ==", authTag = "dGFn")

    @Test
    fun savedBackupsAreListedNewestFirstAndReadBack() {
        val older = files.saveBackup(backup)
        older.renameTo(older.resolveSibling("dralato_backup_1000.json"))
        files.saveBackup(backup.copy(salt = "bmV3"))

        val stored = files.getAllBackups()

        assertEquals(2, stored.size)
        assertEquals(1000L, stored.last().timestamp)
        assertEquals(backup.copy(salt = "bmV3"), files.getEncryptedBackup(stored.first()))
        files.deleteAllBackups()
        assertEquals(0, files.getBackupCount())
    }

    @Test
    fun importRefusesOversizedContentAndMissingFields() {
        assertThrows(IllegalArgumentException::class.java) { files.importBackupFile(" ".repeat(50 * 1024 * 1024 + 1)) }
        assertThrows(IllegalArgumentException::class.java) {
            files.importBackupFile("""{"salt":"","iv":"aXY=","encryptedData":"ZGF0YQ==","authTag":"dGFn"}""")
        }
        assertEquals(0, files.getBackupCount())

        files.importBackupFile("""{"salt":"c2FsdA==","iv":"aXY=","encryptedData":"ZGF0YQ==","authTag":"dGFn","extra":1}""")
        assertEquals(backup, files.getEncryptedBackup(files.getAllBackups().single()))
    }
}
