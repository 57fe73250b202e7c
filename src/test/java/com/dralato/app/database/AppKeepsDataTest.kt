package com.dralato.app.database

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dralato.app.game.TicTacToeGame
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppKeepsDataTest {

    @Test
    fun theAppKeepsItsData() = runBlocking {
        // As DralatoApplication.initializeServices builds it.
        val database = DralatoDatabase.getDatabase(ApplicationProvider.getApplicationContext<Context>())
        withContext(Dispatchers.IO) { database.clearAllTables() }
        val repository = DralatoRepository(database)
        val now = System.currentTimeMillis()

        repository.saveContact(ContactEntity("alice", "Alice", "sig", now, now))
        repository.saveMessage(MessageEntity("m1", "alice", MessageDirection.RECEIVED, "c1", "hello", now, 1, MessageStatus.SENT))
        repository.saveGroupChat(GroupEntity("g1", "Friends", "priv", now, creatorPublicKey = "alice"))
        repository.addGroupMember(GroupMembershipEntity("g1", "alice", "Alice", now))
        repository.saveGroupChatMessage(GroupMessageEntity("gm1", "g1", "alice", "c2", "hi all", now))
        repository.addToOutbox("alice", "c3", hopCount = 0, messageId = "m2")
        repository.saveRelayMessage(RelayQueueEntity("r1", "bob", "carol", "c4", now, 5, now + 60_000, 2, now))
        repository.upsertPeerViolation(PeerViolationEntity("mallory", 10, 1, now, now, "WARNING", null))
        repository.saveGame(GameSessionEntity("s1", TicTacToeGame.GAME_TYPE, "alice", createdAt = now, expiresAt = now + 60_000))

        assertEquals("Alice", repository.getContact("alice")?.name)
        assertEquals(listOf("alice"), repository.getAllContacts().first().map { it.publicKey })
        assertEquals("hello", repository.getConversation("alice").first().single().plaintextContent)
        assertEquals("m1", repository.getLastMessage("alice")?.messageId)
        val group = repository.getAllGroupChatsWithMembers().first().single()
        assertEquals("Friends" to listOf("alice"), group.group.groupName to group.members.map { it.memberPublicKey })
        assertEquals("hi all", repository.getGroupChatMessages("g1").first().single().plaintextContent)
        val outbox = repository.getOutboxMessageByMessageId("m2").first()!!
        assertEquals("alice" to "c3", outbox.recipientPublicKey to outbox.content)
        assertEquals(outbox, repository.getFirstQueuedMessageForRecipient("alice"))
        assertEquals(listOf("r1"), repository.getActiveRelayMessages().map { it.messageId })
        assertTrue(repository.relayMessageExists("r1"))
        assertEquals(10, repository.getPeerViolation("mallory")?.violationPoints)
        assertEquals("alice", repository.getGame("s1")?.opponentPublicKey)
        assertEquals(listOf("s1"), repository.getActiveGames().first().map { it.sessionId })
    }
}
