/*
 * Suspending helper that hands one backup to saveBackupToDownloads to be saved.
 */
package com.dralato.app.ui

import android.content.Context
import com.dralato.app.util.BackupFileManager

internal suspend fun downloadBackup(
    context: Context,
    backup: BackupFileManager.StoredBackup
) {
    saveBackupToDownloads(context, backup)
}
