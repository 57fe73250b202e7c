package com.dralato.app.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.net.URLDecoder
import java.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AchievementManagerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun firstAwardIsEarnedStoredAndDeliveredOnce() = runBlocking {
        val manager = AchievementManager(context)
        val before = System.currentTimeMillis()

        // Awarded before anyone collects, then again.
        manager.award(AchievementId.ONE_HUNDRED_MESSAGES)
        manager.award(AchievementId.ONE_HUNDRED_MESSAGES)

        assertEquals(AchievementId.ONE_HUNDRED_MESSAGES, manager.newlyAwarded.first())
        assertNull(withTimeoutOrNull(100) { manager.newlyAwarded.first() })
        val state = AchievementManager(context).state.value[AchievementId.ONE_HUNDRED_MESSAGES]!!
        assertTrue(state.earned)
        assertTrue(state.earnedTimestamp >= before)
        assertTrue(AchievementManager(context).isEarned(AchievementId.ONE_HUNDRED_MESSAGES))
    }

    @Test
    fun showcaseAndSnapshotRoundTripWithoutNewAwards() = runBlocking {
        val source = AchievementManager(context)
        source.award(AchievementId.GHOST)
        source.award(AchievementId.PATIENCE)
        source.saveShowcaseSlot(2, AchievementId.PATIENCE)
        assertEquals(listOf(null, null, AchievementId.PATIENCE), AchievementManager(context).showcaseSlotIds.value)
        val snapshot = source.toSnapshot()
        assertEquals(listOf(-1, -1, 68), snapshot.showcaseSlots)

        source.wipeAll()
        assertFalse(AchievementManager(context).isEarned(AchievementId.GHOST))
        val restored = AchievementManager(context)
        restored.restoreFromSnapshot(snapshot.copy(achievements = snapshot.achievements + ("RETIRED" to AchievementEntrySnapshot(true))))

        assertEquals(snapshot, AchievementManager(context).toSnapshot())
        assertNull(withTimeoutOrNull(100) { restored.newlyAwarded.first() })
    }

    @Test
    fun earlyAdopterIsAwardedForAnInstallBeforeTheCutoff() = runBlocking {
        // Robolectric's package was installed at time 0.
        val manager = AchievementManager(context)
        manager.checkEarlyAdopter()

        assertEquals(listOf(AchievementId.EARLY_ADOPTER), manager.newlyAwarded.take(1).toList())
    }

    @Test
    fun shareUrlCarriesExactlyTheEarnedSetAndTheUsernameOnlyWhenGiven() {
        val state = mapOf(
            AchievementId.FIRST_CONTACT to AchievementState(earned = true),
            AchievementId.EARLY_ADOPTER to AchievementState(earned = false, progress = 3),
            AchievementId.PATIENCE to AchievementState(earned = true),
        )

        val withName = AchievementShareCode.generateUrl(state, "Ann & Bo")
        val anonymous = AchievementShareCode.generateUrl(state, null)

        assertTrue(anonymous.startsWith("https://homepage.example/achievements?a="))
        assertFalse(anonymous.contains("&u="))
        val bits = Base64.getUrlDecoder().decode(anonymous.substringAfter("?a="))
        val earned = (0 until bits.size * 8).filter { bits[it / 8].toInt() shr (it % 8) and 1 == 1 }
        assertEquals(listOf(0, 68), earned)
        assertEquals("Ann & Bo", URLDecoder.decode(withName.substringAfter("&u="), "UTF-8"))
    }
}
