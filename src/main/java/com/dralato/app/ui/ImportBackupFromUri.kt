/*
 * Reads a picked file off the main thread, passes its text to the backup manager, refreshes the
 * shown backup list and reports the outcome in a toast.
 */
package com.dralato.app.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dralato.app.util.BackupFileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importBackupFromUri(
    backupManager: BackupFileManager,
    context: Context,
    uri: Uri,
    backupsState: MutableState<List<BackupFileManager.StoredBackup>>
) {
    // A failure in either reading or importing ends in the invalid-file toast with the exception
    // message.
    try {
        val content =
            withContext(Dispatchers.IO) {
                context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
            }
        // Null means the resolver gave no stream for this URI.
        if (content == null) {
            Toast.makeText(context, "Could not read file", Toast.LENGTH_SHORT).show()
            return
        }

        withContext(Dispatchers.IO) { backupManager.importBackupFile(content) }
        // The list is refreshed only after the import call returns without throwing.
        backupsState.value = backupManager.getAllBackups()
        Toast.makeText(context, "Backup imported successfully", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Invalid backup file: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
