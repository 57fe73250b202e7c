/*
 * Shows a short toast confirming the backup was saved to Downloads.
 */
package com.dralato.app.ui

import android.content.Context
import android.widget.Toast

internal fun showBackupSavedToast(context: Context) {
    Toast.makeText(context, "Backup saved to Downloads", Toast.LENGTH_SHORT).show()
}
