package com.dralato.app.network

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.dralato.app.database.DralatoDatabase
import com.dralato.app.database.DralatoRepository
import com.dralato.app.protocol.DralatoMessage
import com.dralato.app.protocol.DralatoProtocol
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** RateLimiter and RelayValidator on an in-memory database. */
@RunWith(RobolectricTestRunner::class)
class RelayLimitsTest {
    private val database = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext<Context>(), DralatoDatabase::class.java).build()
    private val repository = DralatoRepository(database)
    private val rateLimiter = RateLimiter(repository)

    @After
    fun close() = database.close()

    private fun message(id: String, version: String = DralatoProtocol.PROTOCOL_VERSION) = DralatoMessage(
        protocolVersion = version, messageId = id, senderPublicKey = "sender", recipientPublicKey = "recipient",
        content = "hi", iv = "iv", timestamp = System.currentTimeMillis(), sequenceNumber = 1,
        ttlHops = DralatoProtocol.MAX_TTL_HOPS, signature = "sig"
    )

    @Test
    fun rateLimiterAllows499ThenLimitsAt500WithTheResetTime() = runBlocking {
        repeat(499) { rateLimiter.recordSentMessageSuspend("sender", "recipient", "m$it") }
        assertEquals(RateLimitResult.Allowed(1), rateLimiter.canSendToContactSuspend("sender", "recipient"))

        rateLimiter.recordSentMessageSuspend("sender", "recipient", "m499")
        val oldest = repository.getRateLimitOldestTimestamp("sender", "recipient")!!
        assertEquals(RateLimitResult.Limited(oldest + 86_400_000L), rateLimiter.canSendToContactSuspend("sender", "recipient"))
        // Another recipient of the same sender keeps its own quota
        assertEquals(RateLimitResult.Allowed(500), rateLimiter.canSendToContactSuspend("sender", "other"))
    }

    @Test
    fun usageStatsCountPerContact() = runBlocking {
        repeat(3) { rateLimiter.recordSentMessageSuspend("sender", "alice", "a$it") }
        rateLimiter.recordSentMessageSuspend("sender", "bob", "b")
        rateLimiter.recordSentMessageSuspend("someone else", "bob", "c")

        assertEquals(UsageStats(4, mapOf("alice" to 3, "bob" to 1)), rateLimiter.getUsageStatsSuspend("sender"))
    }

    @Test
    fun relayValidatorRejectsDuplicatesInvalidMessagesAndRateLimitedPairs() = runBlocking {
        val validator = RelayValidator(rateLimiter)
        assertEquals(RelayValidationResult.Accepted, validator.validateForRelay(message("new")))

        rateLimiter.recordSentMessageSuspend("sender", "recipient", "seen")
        assertEquals(RelayValidationResult.Rejected("Duplicate message"), validator.validateForRelay(message("seen")))

        val invalid = validator.validateForRelay(message("old-version", version = "dralato-v0"))
        assertTrue(invalid is RelayValidationResult.Rejected && invalid.reason.startsWith("Protocol violation"))

        repeat(499) { rateLimiter.recordSentMessageSuspend("sender", "recipient", "r$it") }
        assertEquals(
            RelayValidationResult.Rejected("Sender exceeded rate limit for this recipient"),
            validator.validateForRelay(message("fresh"))
        )
    }
}
