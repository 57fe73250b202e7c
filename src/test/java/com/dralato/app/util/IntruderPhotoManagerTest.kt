package com.dralato.app.util

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.test.core.app.ApplicationProvider
import com.dralato.app.ui.AppLockScreenUnlockAttempt
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntruderPhotoManagerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = UserPreferences(context)
    private val photos = IntruderPhotoManager(context)
    private val owner = object : LifecycleOwner {
        override val lifecycle = LifecycleRegistry.createUnsafe(this).apply { currentState = Lifecycle.State.RESUMED }
    }

    /** Runs the main looper until [done] or ten seconds pass (CameraX starts on its own threads). */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun captureFailsWithoutPermissionAndWithoutAFrontCamera() {
        val results = mutableListOf<Boolean>()

        photos.captureIntruderPhoto(owner) { results += it }
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        photos.captureIntruderPhoto(owner) { results += it }
        idleUntil { results.size == 2 }

        assertEquals(listOf(false, false), results)
        assertTrue(photos.getAllPhotos().isEmpty())
        assertEquals(0, prefs.getIntruderPhotosCount())
    }

    @Test
    fun failedUnlockWithIntruderPhotosOnCompletes() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        val achievements = AchievementManager(context)
        val appLock = AppLockManager(context, StatsManager(context, achievements), achievements)
        prefs.setupPinLock(appLock.hashPin("2468"))
        prefs.setIntruderPhotoEnabled(true)
        val error = mutableStateOf<String?>(null)
        DebugLogger.clearLog()

        AppLockScreenUnlockAttempt(true, appLock, prefs, {}, photos, owner, mutableStateOf("1111"),
            mutableStateOf(false), mutableStateOf(0), error).invoke()
        idleUntil { DebugLogger.entries.value.any { it.tag == "IntruderPhoto" } }

        assertEquals("Incorrect PIN", error.value)
        assertTrue(photos.getAllPhotos().isEmpty())
    }

    @Test
    fun galleryListsNewestFirstAndDeletes() {
        val folder = File(context.filesDir, "intruder_photos").apply { mkdirs() }
        listOf(1_700_000_000_000L, 1_800_000_000_000L).forEach {
            File(folder, "intruder_$it.jpg").writeText("jpeg")
            prefs.incrementIntruderPhotosCount()
        }

        val listed = photos.getAllPhotos()

        assertEquals(listOf(1_800_000_000_000L, 1_700_000_000_000L), listed.map { it.timestamp })
        val format = SimpleDateFormat("MMM dd, yyyy 'at' h:mm a", Locale.getDefault())
        assertEquals(format.format(Date(1_800_000_000_000L)), listed.first().formattedDate)
        photos.deletePhoto(listed.first())
        assertEquals(listOf(1_700_000_000_000L), photos.getAllPhotos().map { it.timestamp })
        photos.deleteAllPhotos()
        assertTrue(photos.getAllPhotos().isEmpty())
        assertEquals(0, prefs.getIntruderPhotosCount())
    }
}
