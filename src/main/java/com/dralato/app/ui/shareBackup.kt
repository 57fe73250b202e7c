package com.dralato.app.ui

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.dralato.app.util.BackupFileManager

/** Offers a stored backup to other apps through the app's FileProvider (`files/backups`). */
fun shareBackup(context: Context, backup: BackupFileManager.StoredBackup) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", backup.file)
    val shareIntent = Intent(Intent.ACTION_SEND).apply {
        type = "application/json"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, backup.fileName)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(shareIntent, null))
}
