/*
 * Shows the same short saved-to-Downloads toast as showBackupSavedToast.
 */
package com.dralato.app.ui

import android.content.Context
import android.widget.Toast

internal fun showBackupSavedToastAgain(context: Context) {
    Toast.makeText(context, "Backup saved to Downloads", Toast.LENGTH_SHORT).show()
}
