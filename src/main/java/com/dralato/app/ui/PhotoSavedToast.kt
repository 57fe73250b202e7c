package com.dralato.app.ui

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

// Tells the user that the photo was saved to the gallery.
internal class PhotoSavedToast(private val context: Context) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Toast.show must run on a thread with a Looper, usually the main thread, so callers
        // should resume there.
        Toast.makeText(context, "Photo saved to gallery", Toast.LENGTH_SHORT).show()
    }
}
