package com.dralato.app.network

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.dralato.app.database.DralatoDatabase
import com.dralato.app.database.DralatoRepository
import com.dralato.app.database.PeerViolationEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

@RunWith(RobolectricTestRunner::class)
class PeerReputationRulesTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val database = Room.inMemoryDatabaseBuilder(app, DralatoDatabase::class.java).build()
    private val repository = DralatoRepository(database)

    @After
    fun close() = database.close()

    /** A manager whose start-up load from the database has finished. */
    private suspend fun manager(expectedRecords: Int = 0): PeerReputationManager {
        val manager = PeerReputationManager(app, repository)
        repeat(100) {
            if (manager.getAllViolationRecords().size >= expectedRecords) { Thread.sleep(50); return manager }
            Thread.sleep(20)
        }
        throw AssertionError("records never loaded")
    }

    private suspend fun PeerReputationManager.add(peer: String, points: Int, isContact: Boolean = false) {
        repeat(points / 10) { recordViolation(peer, ViolationType.INVALID_JSON, ViolationSeverity.SEVERE, isContact) }
        repeat(points % 10) { recordViolation(peer, ViolationType.INVALID_JSON, ViolationSeverity.MINOR, isContact) }
    }

    /** The ten-minute decay tick, called directly. */
    private suspend fun PeerReputationManager.decay() = suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
        PeerReputationManager::class.java.getDeclaredMethod("decayViolationPoints", Continuation::class.java)
            .apply { isAccessible = true }.invoke(this, continuation)
    }

    @Test
    fun penaltyTiersDoubleForContacts() = runBlocking {
        val manager = manager()
        fun tier(penalty: PeerPenalty) = penalty::class.simpleName
        val expected = listOf(9 to "None", 10 to "Warned", 20 to "Throttled", 50 to "TempBanned", 100 to "Banned")
        for ((points, name) in expected) {
            manager.add("peer$points", points)
            assertEquals("$points points", name, tier(manager.getPeerPenalty("peer$points")))
            manager.add("contact$points", points * 2, isContact = true)
            assertEquals("${points * 2} contact points", name, tier(manager.getPeerPenalty("contact$points")))
        }
    }

    @Test
    fun anExpiredTempBanResetsTo49Points() = runBlocking {
        val now = System.currentTimeMillis()
        repository.upsertPeerViolation(PeerViolationEntity("stale", 80, 8, now, now, "TEMP_BANNED", now - 1_000))
        repository.upsertPeerViolation(PeerViolationEntity("ending", 60, 6, now, now, "TEMP_BANNED", now + 300))
        val manager = manager(expectedRecords = 2)
        assertEquals(49, manager.getViolationPoints("stale"))
        assertTrue(manager.getPeerPenalty("stale") is PeerPenalty.Throttled)

        assertFalse(manager.shouldAcceptMessage("ending", isContact = false))
        Thread.sleep(400)
        assertTrue(manager.shouldAcceptMessage("ending", isContact = false))
        assertEquals(49, manager.getViolationPoints("ending"))
        assertEquals(49, repository.getPeerViolation("ending")!!.violationPoints)
    }

    @Test
    fun decayLowersPointsTwiceAsFastForContactsAndReevaluatesThePenalty() = runBlocking {
        val manager = manager()
        manager.add("peer", 20)
        manager.add("contact", 20, isContact = true)
        manager.add("cleared", 1)
        manager.decay()
        assertEquals(19, manager.getViolationPoints("peer"))
        assertTrue(manager.getPeerPenalty("peer") is PeerPenalty.Warned)
        assertEquals(18, manager.getViolationPoints("contact"))
        assertTrue(manager.getPeerPenalty("contact") is PeerPenalty.None)
        assertEquals(0, manager.getViolationPoints("cleared"))
        assertTrue(manager.hasActiveViolations.value)
    }

    @Test
    fun aThrottledPeerGetsOneMessageAMinute() = runBlocking {
        val manager = manager()
        manager.add("noisy", 20)
        manager.add("warned", 10)
        assertTrue(manager.shouldAcceptMessage("noisy", isContact = false))
        assertFalse(manager.shouldAcceptMessage("noisy", isContact = false))
        assertTrue(manager.shouldAcceptMessage("warned", isContact = false))
        assertTrue(manager.shouldAcceptMessage("warned", isContact = false))
    }

    @Test
    fun metricsCountPeersPerPenalty() = runBlocking {
        val manager = manager()
        manager.add("warned", 10)
        manager.add("throttled", 20)
        manager.add("banned", 50)
        manager.add("gone", 100)
        manager.add("contact", 3, isContact = true)
        assertEquals(
            ViolationMetrics(
                totalViolations = 1 + 2 + 5 + 10 + 3, uniqueViolators = 5, currentlyWarned = 1, currentlyThrottled = 1,
                currentlyTempBanned = 1, permanentlyBanned = 1, contactViolations = 1
            ),
            manager.getMetrics()
        )
    }
}
