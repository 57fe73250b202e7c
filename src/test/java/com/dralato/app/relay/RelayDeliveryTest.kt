package com.dralato.app.relay

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.dralato.app.database.DeliveryType
import com.dralato.app.database.GroupEntity
import com.dralato.app.database.MessageDirection
import com.dralato.app.network.ViolationSeverity
import com.dralato.app.network.ViolationType
import com.dralato.app.protocol.DralatoProtocol
import com.dralato.app.protocol.GroupInviteMessage
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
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

/** Delivery to us (B) from A, direct and in a group A created. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class RelayDeliveryTest {
    private lateinit var a: Phone
    private lateinit var b: Phone

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        a = Phone("a"); b = Phone("b")
    }

    private fun notifications() = shadowOf(
        ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    ).allNotifications

    @Test
    fun messageForUsIsSavedOnceAndNotified() = runBlocking {
        b.addContact(a)
        val m = a.wire(b.key, batch("hello"), ttl = 499)
        b.relay.handleIncomingMessage(handle(1), m.bytes(), "h1")
        b.relay.handleIncomingMessage(handle(1), m.bytes(), "h1")   // duplicate: only ACKed
        val saved = b.repo.getAllMessagesSync()
        assertEquals(1, saved.size)
        assertEquals("hello", saved[0].plaintextContent)
        assertEquals(MessageDirection.RECEIVED, saved[0].direction)
        assertEquals(DeliveryType.MESH, saved[0].deliveryType)      // a relayed copy (TTL below 500)
        assertEquals(1, notifications().size)
        assertEquals(1, b.relay.relayStats.value.messagesReceived)
    }

    @Test
    fun nonContactForgedSelfAndGameMessagesAreNotStored() = runBlocking {
        b.relay.handleIncomingMessage(handle(1), a.wire(b.key, batch("stranger")).bytes(), null)
        b.addContact(a)
        val forged = a.wire(b.key, batch("forged")).copy(signature = b.wire(a.key, "x").signature)
        b.relay.handleIncomingMessage(handle(1), forged.bytes(), null)
        b.relay.handleIncomingMessage(handle(1), b.wire(b.key, batch("echo")).bytes(), null)
        b.relay.handleIncomingMessage(handle(1), a.wire(b.key, batch("GAME-FORFEIT|g1", type = "GAME")).bytes(), null)
        assertTrue(b.repo.getAllMessagesSync().isEmpty())
    }

    @Test
    fun messagesOverTheContactThrottleAreIgnored() = runBlocking {
        b.addContact(a)
        b.prefs.contactThrottleLimit = 10
        repeat(11) { b.relay.handleIncomingMessage(handle(1), a.wire(b.key, batch("m$it")).bytes(), null) }
        assertEquals(10, b.repo.getAllMessagesSync().size)
    }

    @Test
    fun groupInviteReachesTheCallbackWithTheInvitersName() = runBlocking {
        b.addContact(a)
        var got: Pair<GroupInviteMessage, String>? = null
        b.relay.setGroupInviteCallback { invite, name -> got = invite to name }
        val invite = GroupInviteMessage(groupPublicKey = "g", groupName = "Hikers", encryptedGroupPrivateKey = "k",
            encryptedGroupPrivateKeyIV = "iv", memberCount = 2, timestamp = 1L, inviterPublicKey = a.key, signature = "s")
        b.relay.handleIncomingMessage(handle(1), a.wire(b.key, Json.encodeToString(GroupInviteMessage.serializer(), invite)).bytes(), null)
        assertEquals("Hikers", got!!.first.groupName)
        assertEquals("a", got!!.second)
        assertTrue(b.repo.getAllMessagesSync().isEmpty())
    }

    private suspend fun groupOf(creator: Phone, member: Phone): String {
        val (pub, priv) = creator.crypto.generateGroupKeyPair()
        val stored = member.crypto.encryptGroupPrivateKeyForStorage(priv)
        member.repo.saveGroupChat(GroupEntity(groupPublicKey = pub, groupName = "G", groupPrivateKey = "${stored.ciphertext}:${stored.iv}",
            createdAt = 1L, creatorPublicKey = creator.key))
        return pub
    }

    @Test
    fun chainSeedUpdateIsTakenFromTheCreatorOnly() = runBlocking {
        val c = Phone("c")
        b.addContact(a); b.addContact(c)
        val g = groupOf(a, b)
        fun csu(seed: String) = """{"messageType":"${DralatoProtocol.MSG_TYPE_CHAIN_SEED_UPDATE}","groupPublicKey":"$g","chainSeed":"$seed","chainEpoch":"4"}"""
        b.relay.handleIncomingMessage(handle(2), c.wire(b.key, csu("evil")).bytes(), null)
        assertNull(b.repo.getGroupChat(g)!!.chainSeed)
        b.relay.handleIncomingMessage(handle(1), a.wire(b.key, csu("seed")).bytes(), null)
        assertEquals("seed", b.repo.getGroupChat(g)!!.chainSeed)
        assertEquals(4, b.repo.getGroupChat(g)!!.chainEpoch)
    }

    @Test
    fun groupMessageIsSavedAddsTheSenderAndIsStoredOnceForRelay() = runBlocking {
        b.addContact(a)
        val g = groupOf(a, b)
        b.relay.handleIncomingMessage(handle(1), a.wire(g, batch("hi all")).bytes(), "g1")
        val saved = b.repo.getAllGroupMessagesSync()
        assertEquals(1, saved.size)
        assertEquals("hi all", saved[0].plaintextContent)
        assertTrue(b.repo.getGroupMembership(g, a.key) != null)
        assertEquals(1, b.repo.getActiveRelayMessages().size)
        assertEquals(1, notifications().size)
    }

    @Test
    fun nonContactGroupMessageStaysLocked() = runBlocking {
        val g = groupOf(a, b)
        b.relay.handleIncomingMessage(handle(1), a.wire(g, batch("locked")).bytes(), null)
        assertNull(b.repo.getAllGroupMessagesSync().single().plaintextContent)
    }

    @Test
    fun creatorRemovingUsDeletesTheGroupAndCallsBack() = runBlocking {
        b.addContact(a)
        val g = groupOf(a, b)
        var removed: String? = null
        b.relay.setGroupRemovalCallback { removed = it }
        b.relay.handleIncomingMessage(handle(1), a.wire(g, batch("bye", rm = listOf(DralatoProtocol.getShortHash(b.key)))).bytes(), null)
        assertEquals("G", removed)
        assertNull(b.repo.getGroupChat(g))
    }

    @Test
    fun oversizedRemovalListIsRecordedAsAViolation() = runBlocking {
        b.addContact(a)
        val g = groupOf(a, b)
        b.relay.handleIncomingMessage(handle(1), a.wire(g, batch("x", rm = List(201) { "abcdefgh" })).bytes(), null)
        assertTrue(b.repo.getAllGroupMessagesSync().isEmpty())
        assertTrue(eventually { b.reputation.getViolationPoints(a.key) > 0 })
    }

    @Test
    fun groupControlIsTakenFromTheCreatorOnlyAndRemovedMembersAreDropped() = runBlocking {
        val c = Phone("c")
        b.addContact(a); b.addContact(c)
        val g = groupOf(a, b)
        b.relay.handleIncomingMessage(handle(2), c.wire(g, batch("x", type = "GROUP-DELETED", hb = "CHBE")).bytes(), null)
        assertFalse(b.repo.getGroupChat(g)!!.creatorHeartbeatEnabled)
        b.relay.handleIncomingMessage(handle(1), a.wire(g, batch("y", hb = "CHBE")).bytes(), null)
        assertTrue(b.repo.getGroupChat(g)!!.creatorHeartbeatEnabled)
        b.repo.markGroupMemberRemovedByShortHash(g, DralatoProtocol.getShortHash(c.key))
        b.relay.handleIncomingMessage(handle(2), c.wire(g, batch("dropped")).bytes(), null)
        assertTrue(b.repo.getAllGroupMessagesSync().none { it.plaintextContent == "dropped" })
        b.relay.handleIncomingMessage(handle(1), a.wire(g, batch("z", type = "GROUP-DELETED")).bytes(), null)
        assertNull(b.repo.getGroupChat(g))
    }

    @Test
    fun showcaseUpdatesTheContactAndABannedSenderIsIgnored() = runBlocking {
        b.addContact(a)
        b.relay.handleIncomingMessage(handle(1), a.wire(b.key, batch("my showcase", type = "SHOWCASE-SHARED")).bytes(), null)
        assertEquals("my showcase", b.repo.getContact(a.key)!!.contactShowcase)
        repeat(10) { b.reputation.recordViolation(a.key, ViolationType.INVALID_TTL, ViolationSeverity.CRITICAL, false) }
        b.relay.handleIncomingMessage(handle(1), a.wire(b.key, batch("after ban")).bytes(), null)
        assertTrue(b.repo.getAllMessagesSync().none { it.plaintextContent == "after ban" })
    }
}
