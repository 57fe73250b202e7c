package com.dralato.app.relay

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dralato.app.util.UserPreferences
import java.time.Duration
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The overnight hub: setting on, phone charging, a window around now. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class OvernightRelayHubMonitorTest {
    private lateinit var app: Application
    private lateinit var prefs: UserPreferences
    private lateinit var monitor: OvernightRelayHubMonitor
    private val hubOn get() = prefs.isRelayHubModeEnabled()
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        prefs = UserPreferences(app)
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        prefs.setOvernightRelayHubStartHour((hour + 23) % 24)
        prefs.setOvernightRelayHubEndHour((hour + 1) % 24)
        prefs.setOvernightRelayHubEnabled(true)
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        monitor = OvernightRelayHubMonitor(app)
    }

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun countdownTurnsTheHubOnAsAutoAndUnpluggingTurnsItOff() {
        monitor.startMonitoring()
        idle(11)
        assertTrue(hubOn && prefs.isRelayHubAutoEnabled())
        val active = notifications.activeNotifications.single { it.id == 1002 }
        assertEquals("Acting as Relay Hub", active.notification.extras.getString("android.title"))
        app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        idle(1)
        assertFalse(hubOn)
        assertNull(notifications.activeNotifications.firstOrNull { it.id == 1002 })
    }

    @Test
    fun cancellingKeepsTheHubOffUntilTheNextPlugIn() {
        monitor.startMonitoring()
        idle(3)
        monitor.userCancelledCountdown()
        idle(11)
        monitor.checkAndEnableRelayHub()
        idle(11)
        assertFalse(hubOn)
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        idle(11)
        assertTrue(hubOn)
    }

    @Test
    fun aManuallyEnabledHubIsNeverTurnedOff() {
        prefs.setRelayHubModeEnabled(true)
        monitor.startMonitoring()
        app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED))
        idle(11)
        monitor.disableOnLauncherOpen()
        assertTrue(hubOn)
    }
}
