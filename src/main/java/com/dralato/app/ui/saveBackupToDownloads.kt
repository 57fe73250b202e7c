package com.dralato.app.ui

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.dralato.app.util.BackupFileManager
import com.dralato.app.util.DebugLogger
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies a stored backup into the public Downloads folder. Throws when the copy fails, so the
 * caller can keep its sheet open.
 */
suspend fun saveBackupToDownloads(context: Context, backup: BackupFileManager.StoredBackup) = withContext(Dispatchers.IO) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, backup.fileName)
            put(MediaStore.Downloads.MIME_TYPE, "application/json")
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("Could not create ${backup.fileName} in Downloads")
        try {
            val output = resolver.openOutputStream(uri) ?: throw IOException("Could not open ${backup.fileName} in Downloads")
            output.use { out -> backup.file.inputStream().use { it.copyTo(out) } }
        } catch (e: Exception) {
            resolver.delete(uri, null, null)
            throw e
        }
    } else {
        @Suppress("DEPRECATION")
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        backup.file.copyTo(File(downloads, backup.fileName), overwrite = true)
    }
    DebugLogger.i("BackupFiles", "Saved ${backup.fileName} to Downloads")
}
