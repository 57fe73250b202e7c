package com.dralato.app.util

import android.content.Context
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class StatsManagerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val achievements = AchievementManager(context)
    private val stats = StatsManager(context, achievements)

    @Test
    fun hundredMessagesSentEarnOneHundredMessagesOnce() = runBlocking {
        stats.increment(StatKey.MESSAGES_SENT, 100)
        stats.increment(StatKey.MESSAGES_SENT)

        assertEquals(AchievementId.ONE_HUNDRED_MESSAGES, achievements.newlyAwarded.first())
        assertNull(withTimeoutOrNull(100) { achievements.newlyAwarded.first() })
        assertTrue(AchievementManager(context).state.value[AchievementId.ONE_HUNDRED_MESSAGES]!!.earnedTimestamp > 0)
    }

    @Test
    fun meshScoreFollowsTheEventsAndCountersSurviveANewManager() {
        stats.increment(StatKey.MESSAGES_SENT, 2) // +2
        stats.increment(StatKey.MESSAGES_RELAYED) // +3
        stats.increment(StatKey.UNIQUE_PEERS_EVER) // +15
        stats.increment(StatKey.TOTAL_RELAY_UPTIME_SECONDS, 3_500) // no full hour yet
        stats.increment(StatKey.TOTAL_RELAY_UPTIME_SECONDS, 200) // +1
        stats.increment(StatKey.MESSAGES_SENT, -1) // never lowers the score
        stats.onAppOpen() // +5 daily check-in

        val reopened = StatsManager(context, achievements)
        assertEquals(26L, reopened.get(StatKey.MESH_SCORE))
        assertEquals(1L, reopened.get(StatKey.MESSAGES_SENT))
        assertEquals(1L, reopened.get(StatKey.CURRENT_STREAK_DAYS))
    }

    @Test
    fun rankFollowsTheThresholds() {
        stats.set(StatKey.MESH_SCORE, 99)
        assertEquals(Rank.NEWCOMER to 1L, stats.getRank() to stats.pointsToNextRank())
        stats.set(StatKey.MESH_SCORE, 100)
        assertEquals(Rank.NODE to 400L, stats.getRank() to stats.pointsToNextRank())
        stats.set(StatKey.MESH_SCORE, 50_000)
        assertEquals(Rank.MESH_LEGEND, stats.getRank())
        assertNull(stats.pointsToNextRank())
    }

    /** The last open: at noon [daysAgo] days back by the wall clock, [uptimeAgoMs] back by elapsedRealtime. */
    private fun lastOpened(daysAgo: Int, uptimeAgoMs: Long? = null) {
        val lastWall = (System.currentTimeMillis() / DAY - daysAgo) * DAY + DAY / 2
        val uptimeAgo = uptimeAgoMs ?: (System.currentTimeMillis() - lastWall)
        ShadowSystemClock.advanceBy(Duration.ofMillis(uptimeAgo + 1_000))
        context.getSharedPreferences("dralato_stats", Context.MODE_PRIVATE).edit()
            .putLong("last_wall_ms", lastWall)
            .putLong("last_uptime_ms", SystemClock.elapsedRealtime() - uptimeAgo)
            .commit()
        stats.set(StatKey.LAST_ACTIVE_EPOCH_DAY, lastWall / DAY)
    }

    @Test
    fun streakGrowsOnTheNextDayAndRestartsAfterAGap() {
        stats.set(StatKey.CURRENT_STREAK_DAYS, 3)
        lastOpened(daysAgo = 1)
        stats.onAppOpen()
        assertEquals(4L, stats.get(StatKey.CURRENT_STREAK_DAYS))

        lastOpened(daysAgo = 13)
        stats.onAppOpen()
        assertEquals(1L, stats.get(StatKey.CURRENT_STREAK_DAYS))
        assertFalse(achievements.isEarned(AchievementId.COMEBACK_KID))

        lastOpened(daysAgo = 14)
        stats.onAppOpen()
        assertTrue(achievements.isEarned(AchievementId.COMEBACK_KID))
    }

    @Test
    fun wallClockJumpThatDisagreesWithUptimeIsDistrusted() {
        stats.set(StatKey.CURRENT_STREAK_DAYS, 3)
        // The wall clock says three days passed, the monotonic clock one minute.
        lastOpened(daysAgo = 3, uptimeAgoMs = 60_000)
        stats.onAppOpen()

        assertEquals(3L, stats.get(StatKey.CURRENT_STREAK_DAYS))
    }

    @Test
    fun trustedRelayNeedsFiveHundredRelaysAtNinetyNinePercent() {
        stats.set(StatKey.RELAY_TOTAL_COUNT, 499)
        stats.set(StatKey.RELAY_SUCCESS_COUNT, 499)
        assertFalse(achievements.isEarned(AchievementId.TRUSTED_RELAY))
        stats.set(StatKey.RELAY_TOTAL_COUNT, 500)
        stats.set(StatKey.RELAY_SUCCESS_COUNT, 494)
        assertFalse(achievements.isEarned(AchievementId.TRUSTED_RELAY))
        stats.set(StatKey.RELAY_SUCCESS_COUNT, 495)
        assertTrue(achievements.isEarned(AchievementId.TRUSTED_RELAY))
    }

    @Test
    fun replySpeedTabsAndHopsAwardOnlyAtTheirValues() {
        stats.setMin(StatKey.FASTEST_REPLY_MS, 5_001)
        assertFalse(achievements.isEarned(AchievementId.SPEED_DEMON))
        stats.setMin(StatKey.FASTEST_REPLY_MS, 5_000)
        assertTrue(achievements.isEarned(AchievementId.SPEED_DEMON))
        assertFalse(achievements.isEarned(AchievementId.SPEED_OF_LIGHT))
        stats.setMin(StatKey.FASTEST_REPLY_MS, 1_000)
        assertTrue(achievements.isEarned(AchievementId.SPEED_OF_LIGHT))

        stats.set(StatKey.NAV_TABS_VISITED_MASK, 63)
        stats.set(StatKey.NAV_TABS_VISITED_MASK, 30)
        assertFalse(achievements.isEarned(AchievementId.THE_EXPLORER))
        stats.set(StatKey.NAV_TABS_VISITED_MASK, 31)
        assertTrue(achievements.isEarned(AchievementId.THE_EXPLORER))

        listOf(249, 251, 5, 7).forEach { stats.checkHopMilestone(it); stats.checkSixDegrees(it) }
        assertFalse(achievements.isEarned(AchievementId.HALFWAY_HOUSE))
        assertFalse(achievements.isEarned(AchievementId.KEVIN_BACON))
        stats.checkHopMilestone(250)
        stats.checkSixDegrees(6)
        assertTrue(achievements.isEarned(AchievementId.HALFWAY_HOUSE))
        assertTrue(achievements.isEarned(AchievementId.KEVIN_BACON))
    }

    private companion object {
        const val DAY = 24L * 60 * 60 * 1000
    }
}
