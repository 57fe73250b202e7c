package com.dralato.app.relay

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.dralato.app.DralatoApplication
import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.database.DralatoDatabase
import com.dralato.app.receiver.BootReceiver
import com.dralato.app.receiver.NuclearRestartReceiver
import com.dralato.app.service.RelayForegroundService
import com.dralato.app.stubs.ShadowWifiAwareRadio
import com.dralato.app.stubs.WifiAwareAir
import com.dralato.app.util.UserPreferences
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowProcess
import org.robolectric.util.ReflectionHelpers

/** Foreground service, boot and nuclear restart, and the periodic workers, as the app joins them. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = DralatoApplication::class, shadows = [ShadowWifiAwareRadio::class])
class RelayBackgroundTest {
    private lateinit var app: DralatoApplication
    private lateinit var prefs: UserPreferences
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        prefs = UserPreferences(app)
    }

    @After
    fun tearDown() {
        DralatoApplication.clearServices()
        WifiAwareAir.reset()
        ReflectionHelpers.setStaticField(DralatoDatabase::class.java, "INSTANCE", null)
    }

    private fun onboard() {
        prefs.setOnboardingComplete(true)
        prefs.setUsernameAndSignature("ann", CryptographyManager(app).signMessage("ann"))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun service(action: String) = Robolectric.buildService(
        RelayForegroundService::class.java, Intent(app, RelayForegroundService::class.java).setAction(action)
    ).create().startCommand(0, 1).get()

    @Test
    fun bootStartsTheServicesOnlyAfterOnboarding() {
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        Thread.sleep(300)
        assertNull(DralatoApplication.getServices())
        onboard()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(eventually { DralatoApplication.getServices() != null })
        assertEquals(RelayForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun nuclearRestartReceiverBringsTheServicesUpForItsActionOnly() {
        onboard()
        NuclearRestartReceiver().onReceive(app, Intent("com.dralato.app.action.OTHER"))
        Thread.sleep(300)
        assertNull(DralatoApplication.getServices())
        NuclearRestartReceiver().onReceive(app, Intent(NuclearRestartReceiver.ACTION_NUCLEAR_RESTART))
        assertTrue(eventually { DralatoApplication.getServices() != null })
    }

    @Test
    fun startGoesForegroundOnTheRelayChannelWithLocksAndKeepAlive() {
        prefs.setBackgroundReliability("maximum")
        val before = System.currentTimeMillis()
        val service = service(RelayForegroundService.ACTION_START)
        assertEquals(DralatoApplication.CHANNEL_ID_RELAY, shadowOf(service).lastForegroundNotification.channelId)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        val next = alarms.peekNextScheduledAlarm()!!.triggerAtMs - before
        assertTrue(next in 120_000L..125_000L)
    }

    @Test
    fun hybridCycleReleasesLocksAtPositionTwoAndAModeChangeReschedules() {
        prefs.setBackgroundReliability("hybrid")
        val service = service(RelayForegroundService.ACTION_START)
        val before = System.currentTimeMillis()
        assertTrue(alarms.peekNextScheduledAlarm()!!.triggerAtMs - before in 55_000L..65_000L)
        service.onStartCommand(Intent(RelayForegroundService.ACTION_KEEP_ALIVE), 0, 2)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        service.onStartCommand(Intent(RelayForegroundService.ACTION_KEEP_ALIVE), 0, 3)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        prefs.setBackgroundReliability("battery_saver")
        service.onStartCommand(Intent(RelayForegroundService.ACTION_BACKGROUND_RELIABILITY_CHANGED), 0, 4)
        assertTrue(alarms.peekNextScheduledAlarm()!!.triggerAtMs - System.currentTimeMillis() in 115_000L..125_000L)
    }

    @Test
    fun screenOnResetsTheRestartFailureCount() {
        onboard()
        val aware = DralatoApplication.initializeServices(app).wifiAwareManager
        service(RelayForegroundService.ACTION_START)
        aware.consecutiveRestartFailures = 2
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, aware.consecutiveRestartFailures)
    }

    private fun keepAliveAtRestartCap(nuclear: Boolean) {
        onboard()
        val aware = DralatoApplication.initializeServices(app).wifiAwareManager
        aware.consecutiveRestartFailures = aware.MAX_RESTART_ATTEMPTS
        prefs.setNuclearOptionEnabled(nuclear)
        service(RelayForegroundService.ACTION_KEEP_ALIVE)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun failedRestartAtTheCapWithTheNuclearOptionKillsAndSchedulesTheRestart() {
        keepAliveAtRestartCap(nuclear = true)
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
        assertTrue(alarms.scheduledAlarms.any {
            shadowOf(it.operation).savedIntent.action == NuclearRestartReceiver.ACTION_NUCLEAR_RESTART
        })
        // the next keep-alive is still set
        assertTrue(alarms.scheduledAlarms.any { shadowOf(it.operation).savedIntent.action == RelayForegroundService.ACTION_KEEP_ALIVE })
    }

    @Test
    fun failedRestartAtTheCapWithoutTheNuclearOptionDoesNotKill() {
        keepAliveAtRestartCap(nuclear = false)
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()))
    }

    @Test
    fun cleanupWorkerRemovesExpiredRelayRows() = runBlocking {
        onboard()
        val repo = DralatoApplication.initializeServices(app).repository
        repo.saveRelayMessage(queued("old", "s", "r", expiresAt = System.currentTimeMillis() - 1))
        val worker = TestListenableWorkerBuilder<CleanupWorker>(app).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        assertNull(repo.getRelayMessage("old"))
    }
}
