package com.dralato.app.ui

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

// Tells the user that saving the photo failed, with the error message.
internal class PhotoSaveFailedToast(
    private val context: Context,
    private val e: Exception
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // If e.message is null, the concatenation shows the literal word "null" after the colon.
        Toast.makeText(context, "Failed to save photo: " + e.message, Toast.LENGTH_SHORT).show()
    }
}
