package com.dralato.app.backup

/** Outcome of [BackupManager.restoreBackup]. */
sealed class RestoreResult {
    /** [deviceVerified] tells whether this device made the backup. */
    data class Success(
        val contactsRestored: Int,
        val groupsRestored: Int,
        val messagesRestored: Int,
        val deviceVerified: Boolean,
    ) : RestoreResult()

    data class Failed(val message: String) : RestoreResult()
}
