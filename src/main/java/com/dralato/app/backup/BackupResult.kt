package com.dralato.app.backup

/** Outcome of [BackupManager.createBackup]. */
sealed class BackupResult {
    /** [backupCode] is shown to the user in dashed groups; [encryptedData] is what gets saved. */
    data class Success(val backupCode: String, val encryptedData: EncryptedBackup) : BackupResult()
    data class Failed(val message: String) : BackupResult()
}
