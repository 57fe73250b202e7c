package com.dralato.app.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Takes a still from the front camera after a failed unlock and keeps the photos in a private
 * folder for the intruder photo gallery.
 */
class IntruderPhotoManager(private val context: Context) {

    data class IntruderPhoto(
        val file: File,
        val timestamp: Long,
        val formattedDate: String,
    )

    private fun getPhotosDirectory(): File {
        val dir = File(context.filesDir, PHOTOS_DIR)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * Captures one JPEG from the front camera, bound to [lifecycleOwner], with no preview.
     * [onResult] gets false, and no file is kept, without the camera permission, without a front
     * camera or when the capture fails.
     */
    fun captureIntruderPhoto(lifecycleOwner: LifecycleOwner, onResult: (Boolean) -> Unit) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            DebugLogger.w(TAG, "Camera permission not granted, no intruder photo")
            onResult(false)
            return
        }
        val mainExecutor = ContextCompat.getMainExecutor(context)
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            val cameraProvider = try {
                providerFuture.get()
            } catch (e: Exception) {
                DebugLogger.e(TAG, "Camera unavailable", e)
                onResult(false)
                return@addListener
            }
            val imageCapture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build()
            try {
                if (!cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)) {
                    DebugLogger.w(TAG, "No front camera, no intruder photo")
                    onResult(false)
                    return@addListener
                }
                cameraProvider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_FRONT_CAMERA, imageCapture)
            } catch (e: Exception) {
                DebugLogger.e(TAG, "Failed to open the front camera", e)
                onResult(false)
                return@addListener
            }
            val file = File(getPhotosDirectory(), "$FILE_PREFIX${System.currentTimeMillis()}$FILE_SUFFIX")
            imageCapture.takePicture(
                ImageCapture.OutputFileOptions.Builder(file).build(),
                mainExecutor,
                object : ImageCapture.OnImageSavedCallback {
                    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                        cameraProvider.unbind(imageCapture)
                        UserPreferences(context).incrementIntruderPhotosCount()
                        DebugLogger.i(TAG, "Intruder photo saved: ${file.name}")
                        onResult(true)
                    }

                    override fun onError(exception: ImageCaptureException) {
                        cameraProvider.unbind(imageCapture)
                        file.delete()
                        DebugLogger.e(TAG, "Intruder photo capture failed", exception)
                        onResult(false)
                    }
                },
            )
        }, mainExecutor)
    }

    /** Every stored photo, newest first. */
    fun getAllPhotos(): List<IntruderPhoto> {
        // Built per call because SimpleDateFormat is not thread-safe.
        val dateFormat = SimpleDateFormat("MMM dd, yyyy 'at' h:mm a", Locale.getDefault())
        return getPhotosDirectory().listFiles()
            ?.filter { it.isFile && it.name.endsWith(FILE_SUFFIX) }
            ?.map { file ->
                // "intruder_1700000000000.jpg" yields 1700000000000; other names fall back to the
                // file's modification time.
                val timestamp = file.name.removePrefix(FILE_PREFIX).removeSuffix(FILE_SUFFIX).toLongOrNull()
                    ?: file.lastModified()
                IntruderPhoto(file = file, timestamp = timestamp, formattedDate = dateFormat.format(Date(timestamp)))
            }
            ?.sortedByDescending { it.timestamp }
            .orEmpty()
    }

    fun deletePhoto(photo: IntruderPhoto) {
        photo.file.delete()
    }

    /** Deletes every photo and resets the photo count. */
    fun deleteAllPhotos() {
        getPhotosDirectory().listFiles()?.forEach { it.delete() }
        UserPreferences(context).resetIntruderPhotosCount()
    }

    companion object {
        private const val TAG = "IntruderPhoto"
        private const val PHOTOS_DIR = "intruder_photos"
        private const val FILE_PREFIX = "intruder_"
        private const val FILE_SUFFIX = ".jpg"
    }
}
