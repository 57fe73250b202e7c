package com.dralato.app.database

import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.dralato.app.game.TicTacToeGame
import com.dralato.app.protocol.DralatoProtocol
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryRulesTest {

    private lateinit var database: DralatoDatabase
    private lateinit var repository: DralatoRepository
    private val now = System.currentTimeMillis()
    private val hour = 60 * 60 * 1000L
    private val day = 24 * hour

    @Before
    fun open() {
        database = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext<Context>(), DralatoDatabase::class.java).build()
        repository = DralatoRepository(database)
    }

    @After
    fun close() = database.close()

    private fun contact(key: String, retentionDays: Int = 30) = ContactEntity(key, key, "sig", now, now, retentionDays = retentionDays)

    private fun message(id: String, contact: String, timestamp: Long = now, text: String? = null, direction: MessageDirection = MessageDirection.RECEIVED) =
        MessageEntity(id, contact, direction, "cipher-$id", text, timestamp, 0, MessageStatus.SENT)

    private fun group(key: String) = GroupEntity(key, "Group $key", "priv", now, creatorPublicKey = "alice")

    private fun groupMessage(id: String, group: String, timestamp: Long = now) = GroupMessageEntity(id, group, "alice", "cipher", null, timestamp)

    private fun relay(id: String, receivedAt: Long, expiresAt: Long = now + day, size: Int = 10, hash: String? = null, recipient: String = "carol") =
        RelayQueueEntity(id, "bob", recipient, "payload", now, 5, expiresAt, size, receivedAt, originalChunkHash = hash)

    private fun outbox(recipient: String, createdAt: Long, status: String = "QUEUED", sentTo: String = "", expiresAt: Long = 0L) =
        OutboxEntity(recipientPublicKey = recipient, content = "c", sequenceNumber = 0, priority = "NORMAL", createdAt = createdAt,
            scheduledSendAt = createdAt, status = status, sentToPeerHandles = sentTo, expiresAt = expiresAt)

    private fun game(id: String, opponent: String, status: String = "ACTIVE", turn: String = "LOCAL", expiresAt: Long = now + day) =
        GameSessionEntity(id, TicTacToeGame.GAME_TYPE, opponent, status = status, currentTurn = turn, createdAt = now, expiresAt = expiresAt)

    @Test
    fun messagesAreStoredOnceAndOnlyForStoredContacts() = runBlocking {
        repository.saveContact(contact("alice"))
        assertTrue(repository.saveMessage(message("m1", "alice", text = "first")) > 0)
        assertEquals(-1L, repository.saveMessage(message("m1", "alice", text = "second")))
        assertEquals("first", repository.getMessage("m1")?.plaintextContent)
        repository.saveGroupChat(group("g1"))
        assertTrue(repository.saveGroupChatMessage(groupMessage("gm1", "g1")) > 0)
        assertEquals(-1L, repository.saveGroupChatMessage(groupMessage("gm1", "g1", now + 1)))
        assertEquals(now, repository.getGroupChatMessage("gm1")?.timestamp)

        assertThrows(SQLiteConstraintException::class.java) { runBlocking { repository.saveMessage(message("m2", "stranger")) } }
        assertThrows(SQLiteConstraintException::class.java) { runBlocking { repository.saveGame(game("s0", "stranger")) } }

        repository.saveGame(game("s1", "alice"))
        repository.deleteContact("alice")
        assertNull(repository.getMessage("m1"))
        assertNull(repository.getGame("s1"))
    }

    @Test
    fun unreadCountsReadMarksAndSearch() = runBlocking {
        repository.saveContact(contact("alice"))
        repository.saveMessage(message("in1", "alice", text = "lunch at noon?"))
        repository.saveMessage(message("in2", "alice", text = "bring cake"))
        repository.saveMessage(message("out1", "alice", text = "noon it is", direction = MessageDirection.SENT))
        repository.saveGroupChat(group("g1"))
        repository.saveGroupChatMessage(groupMessage("gm1", "g1"))

        assertEquals(2, repository.getUnreadCount("alice").first())
        assertEquals(1, repository.getGroupUnreadCount("g1"))
        assertEquals(3, repository.getTotalCombinedUnreadCount())
        repository.markMessagesAsRead("alice")
        assertEquals(0, repository.getTotalUnreadCount().first())
        assertEquals(1, repository.getTotalCombinedUnreadCount())

        assertEquals(setOf("in1", "out1"), repository.searchMessages("noon").map { it.messageId }.toSet())
        assertTrue(repository.searchMessages("cipher").isEmpty())
    }

    @Test
    fun retentionAndAgeCleanup() = runBlocking {
        repository.saveContact(contact("brief", retentionDays = 1))
        repository.saveContact(contact("patient", retentionDays = 30))
        repository.saveMessage(message("b-old", "brief", now - 2 * day))
        repository.saveMessage(message("b-new", "brief", now - hour))
        repository.saveMessage(message("p-old", "patient", now - 2 * day))

        assertEquals(1, repository.cleanupExpiredMessages())
        assertNull(repository.getMessage("b-old"))
        assertEquals(1, repository.deleteMessagesOlderThan(now - day))
        assertEquals(listOf("b-new"), repository.getAllMessagesSync().map { it.messageId })
    }

    @Test
    fun groupMembersIgnoresRemovalsAndReAdditions() = runBlocking {
        repository.saveGroupChat(group("g1"))
        repository.saveGroupChat(group("g2"))
        repository.addGroupMember(GroupMembershipEntity("g1", "alice", "Alice", now))
        repository.addGroupMember(GroupMembershipEntity("g1", "bob", "Bob", now + 1))
        repository.addGroupMember(GroupMembershipEntity("g2", "bob", "Bob", now))

        assertEquals(setOf("alice", "bob"), repository.getGroupChatWithMembers("g1")!!.members.map { it.memberPublicKey }.toSet())
        assertEquals(mapOf("g1" to 2, "g2" to 1), repository.getAllGroupChatsWithMembers().first().associate { it.group.groupPublicKey to it.members.size })
        assertEquals(listOf("g1", "g2"), repository.getGroupsWithMember("bob").first().map { it.groupPublicKey })

        repository.ignoreGroupMember("g1", "bob")
        assertTrue(repository.isGroupMemberIgnored("g1", "bob"))
        repository.unignoreGroupMember("g1", "bob")
        assertFalse(repository.isGroupMemberIgnored("g1", "bob"))

        val bobHash = DralatoProtocol.getShortHash("bob")
        repository.removeGroupMemberByCreator("g1", "bob")
        assertTrue(repository.isGroupMemberRemovedByCreator("g1", bobHash))
        repository.reAddGroupMemberByCreator("g1", "bob")
        assertFalse(repository.isGroupMemberRemovedByCreator("g1", bobHash))
        assertEquals(listOf(bobHash), repository.getActiveGroupMemberReAdditions("g1").map { it.readdedMemberShortHash })
        database.groupChatDao().insertMemberReAddition(GroupMemberReAdditionEntity("g2", bobHash, now - 8 * day))
        assertTrue(repository.getActiveGroupMemberReAdditions("g2").isEmpty())
    }

    @Test
    fun relayConfirmationAndStorageQuota() = runBlocking {
        repository.saveRelayMessage(relay("chunk-1", now, hash = "orig", recipient = "carol"))
        repository.saveRelayMessage(relay("chunk-2", now, hash = "orig", recipient = "carol"))
        assertEquals(0, repository.markRelayDeliveryConfirmed("orig", "dave"))
        assertEquals(0, repository.markRelayDeliveryConfirmed("chunk-1", "carol"))
        assertEquals(2, repository.markRelayDeliveryConfirmed("orig", "carol"))
        repository.deleteAllRelayMessages()

        // Expired rows go first; then 10 % (at least one) of the oldest at the count limit.
        repository.saveRelayMessage(relay("expired", now - day, expiresAt = now - 1))
        for (i in 1..5) repository.saveRelayMessage(relay("r$i", now - 10 * hour + i))
        repository.enforceRelayStorageQuota(maxBytes = 1_000, maxCount = 5)
        assertEquals(listOf("r2", "r3", "r4", "r5"), repository.getActiveRelayMessages().map { it.messageId })
        // Over the byte limit: 20 % of the oldest, rounded down, and at least one.
        repository.enforceRelayStorageQuota(maxBytes = 39, maxCount = 100)
        assertEquals(3, repository.getActiveRelayCount())
        for (i in 6..11) repository.saveRelayMessage(relay("r$i", now - 5 * hour + i))
        repository.enforceRelayStorageQuota(maxBytes = 89, maxCount = 100)
        assertEquals((4..11).map { "r$it" }, repository.getActiveRelayMessages().map { it.messageId })
    }

    @Test
    fun rateLimitWindowsAndCleanup() = runBlocking {
        repository.recordRateLimitMessage("alice", "bob", "m1")
        database.rateLimitDao().recordMessage(RateLimitEntity(senderPublicKey = "alice", recipientPublicKey = "bob", messageId = "m0", timestamp = now - 24 * hour - 1_000))
        database.rateLimitDao().recordMessage(RateLimitEntity(senderPublicKey = "alice", recipientPublicKey = "bob", messageId = "m-old", timestamp = now - 26 * hour))
        assertEquals(1, repository.getRateLimitCount("alice", "bob"))
        assertTrue(repository.hasSeenMessage("m0"))
        assertEquals(1, repository.cleanupRateLimitRecords())
        assertFalse(repository.hasSeenMessage("m-old"))

        repository.recordRelayFromUnknownSender("eve")
        database.relayRateLimitDao().recordRelay(RelayRateLimitEntity(senderPublicKey = "eve", timestamp = now - 24 * hour - 1_000))
        database.relayRateLimitDao().recordRelay(RelayRateLimitEntity(senderPublicKey = "eve", timestamp = now - 26 * hour))
        assertEquals(1, repository.getRelayRateLimitCountForSender("eve"))
        assertEquals(1, repository.getRelayRateLimitGlobalCount())
        assertEquals(1, repository.cleanupRelayRateLimitRecords())
    }

    @Test
    fun outboxQueueRetryAndExpiry() = runBlocking {
        val dao = database.outboxDao()
        dao.insertOutboxMessage(outbox("alice", now - 3, sentTo = "peer1"))
        dao.insertOutboxMessage(outbox("alice", now - 2, status = "SENDING"))
        val queued = dao.insertOutboxMessage(outbox("alice", now - 1))
        assertEquals(queued, repository.getFirstQueuedMessageForRecipient("alice")?.id)

        val expired = dao.insertOutboxMessage(outbox("bob", now - 5, status = "EXPIRED", sentTo = "peer1", expiresAt = now - 1))
        val pending = dao.insertOutboxMessage(outbox("bob", now - 4, expiresAt = now + day))
        repository.deleteExpiredOutboxMessages()
        assertNull(repository.getOutboxMessage(expired))
        assertEquals(pending, repository.getOutboxMessage(pending)?.id)

        val retried = dao.insertOutboxMessage(outbox("carol", now - 5, status = "EXPIRED", sentTo = "peer1", expiresAt = now - 1))
        repository.retryExpiredMessage(retried)
        val row = repository.getOutboxMessage(retried)!!
        assertEquals(Triple("QUEUED", "", 0L), Triple(row.status, row.sentToPeerHandles, row.expiresAt))
        repository.deleteExpiredOutboxMessages()
        assertEquals(retried, repository.getFirstQueuedMessageForRecipient("carol")?.id)
    }

    @Test
    fun gamesExpireAndCount() = runBlocking {
        repository.saveContact(contact("alice"))
        repository.saveGame(game("late", "alice", expiresAt = now - 1))
        repository.saveGame(game("pending-late", "alice", status = "PENDING", expiresAt = now - 1))
        repository.saveGame(game("done", "alice", status = "COMPLETED", expiresAt = now - 1))
        repository.saveGame(game("mine", "alice", turn = "LOCAL"))
        repository.saveGame(game("theirs", "alice", turn = "REMOTE"))

        assertEquals(2, repository.expireTimedOutGames())
        assertEquals("EXPIRED", repository.getGame("late")?.status)
        assertEquals("COMPLETED", repository.getGame("done")?.status)
        assertEquals(setOf("mine", "theirs"), repository.getActiveGames().first().map { it.sessionId }.toSet())
        assertEquals(1, repository.getPendingGameMoveCount().first())
        assertEquals(0, repository.expireTimedOutGames())
    }
}
