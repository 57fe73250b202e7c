/*
 * Stores encrypted backups as JSON files in an app-private "backups" folder, each named after the
 * epoch milliseconds at write time. Saving and importing both serialize an EncryptedBackup and
 * write it out, while listing parses that millisecond stem back into a sort key and display date,
 * newest first. Methods that touch the folder go through a helper that creates it on demand, so no
 * setup call is needed.
 */
package com.dralato.app.util

import android.content.Context
import com.dralato.app.backup.EncryptedBackup
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.Json

class BackupFileManager(private val context: Context) {

    /**
     * Ignoring unknown keys lets files carrying extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private fun getBackupsDirectory(): File {
        val dir = File(context.filesDir, BACKUPS_DIR)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    fun saveBackup(encryptedBackup: EncryptedBackup): File {
        val dir = getBackupsDirectory()
        // The numeric part of this name is what getAllBackups reads back as the backup's
        // timestamp.
        val timestamp = System.currentTimeMillis()
        val fileName = "dralato_backup_$timestamp.json"
        val file = File(dir, fileName)
        file.writeText(
            json.encodeToString(EncryptedBackup.serializer(), encryptedBackup),
        )
        return file
    }

    fun getAllBackups(): List<StoredBackup> {
        val dir = getBackupsDirectory()
        // The pattern gives an abbreviated month, day, year, the word "at" and 12-hour time,
        // localized to the device's default locale.
        val dateFormat = SimpleDateFormat("MMM dd, yyyy 'at' h:mm a", Locale.getDefault())
        return dir.listFiles()
            ?.filter { it.isFile && it.name.endsWith(".json") }
            ?.mapNotNull { file ->
                try {
                    val stem = file.name
                        .removePrefix("dralato_backup_")
                        .removeSuffix(".json")
                    // "dralato_backup_1700000000000.json" yields 1700000000000; other names
                    // fall back to the file's modification time.
                    val timestamp = stem.toLongOrNull() ?: file.lastModified()
                    StoredBackup(
                        file = file,
                        timestamp = timestamp,
                        formattedDate = dateFormat.format(Date(timestamp)),
                        fileName = file.name,
                    )
                } catch (_: Exception) {
                    // A file whose entry can't be built is dropped instead of failing the whole
                    // list.
                    null
                }
            }
            ?.sortedByDescending { it.timestamp }
            .orEmpty()
    }

    /**
     * Read errors and parse errors both end up as null, so callers can't tell them apart.
     */
    fun getEncryptedBackup(backup: StoredBackup): EncryptedBackup? {
        return try {
            json.decodeFromString(
                EncryptedBackup.serializer(),
                readBackupFile(backup),
            )
        } catch (_: Exception) {
            null
        }
    }

    fun importBackupFile(content: String): File {
        // The limit is 52,428,800, compared against the character count; in the message,
        // 60,000,000 characters divides down to 57 MB.
        if (content.length > MAX_IMPORT_SIZE_BYTES) {
            throw IllegalArgumentException(
                "Backup file is too large (${content.length / 1024 / 1024} MB). Maximum allowed is 50 MB.",
            )
        }
        val encryptedBackup = json.decodeFromString(EncryptedBackup.serializer(), content)
        // Any empty encryption field rejects the import before anything is written to disk.
        if (encryptedBackup.salt.isEmpty() || encryptedBackup.iv.isEmpty() ||
            encryptedBackup.encryptedData.isEmpty() || encryptedBackup.authTag.isEmpty()
        ) {
            throw IllegalArgumentException("Backup file is missing required encryption fields.")
        }
        // Re-encoding stores the parsed form, so unknown keys in the imported text are not kept in
        // the saved file.
        val normalizedContent = json.encodeToString(
            EncryptedBackup.serializer(),
            encryptedBackup,
        )
        val dir = getBackupsDirectory()
        val timestamp = System.currentTimeMillis()
        val fileName = "dralato_backup_$timestamp.json"
        val file = File(dir, fileName)
        file.writeText(normalizedContent)
        return file
    }

    fun deleteBackup(backup: StoredBackup) {
        backup.file.delete()
    }

    fun deleteAllBackups() {
        // This removes every entry in the folder, not only .json files, and getBackupCount
        // likewise counts all entries.
        getBackupsDirectory().listFiles()?.forEach { it.delete() }
    }

    fun readBackupFile(backup: StoredBackup): String = backup.file.readText(Charsets.UTF_8)

    fun getBackupCount(): Int = getBackupsDirectory().listFiles()?.size ?: 0

    data class StoredBackup(
        val file: File,
        val timestamp: Long,
        val formattedDate: String,
        val fileName: String,
    )

    companion object {
        private const val BACKUPS_DIR = "backups"
        private const val MAX_IMPORT_SIZE_BYTES = 50 * 1024 * 1024
    }
}
