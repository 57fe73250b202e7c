/*
 * Shows a short toast saying the backup save failed, with the exception message.
 */
package com.dralato.app.ui

import android.content.Context
import android.widget.Toast

internal fun showBackupFailedToast(context: Context, e: Exception) {
    Toast.makeText(context, "Failed to save backup: ${e.message}", Toast.LENGTH_SHORT).show()
}
