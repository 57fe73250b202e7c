package com.dralato.app.ui

import android.content.Context
import android.net.wifi.aware.PeerHandle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.dralato.app.DralatoApplication
import com.dralato.app.backup.BackupResult
import com.dralato.app.backup.RestoreResult
import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.database.ContactEntity
import com.dralato.app.database.DralatoDatabase
import com.dralato.app.database.DralatoRepository
import com.dralato.app.database.GroupEntity
import com.dralato.app.database.GroupMembershipEntity
import com.dralato.app.database.GroupMessageEntity
import com.dralato.app.database.MessageDirection
import com.dralato.app.database.MessageEntity
import com.dralato.app.database.MessageStatus
import com.dralato.app.database.OutboxEntity
import com.dralato.app.network.ConnectionState
import com.dralato.app.network.NearbyDevice
import com.dralato.app.network.ViolationSeverity
import com.dralato.app.network.ViolationType
import com.dralato.app.protocol.DralatoProtocol
import com.dralato.app.protocol.GroupInviteMessage
import com.dralato.app.stubs.ShadowWifiAwareRadio
import com.dralato.app.stubs.WifiAwareAir
import com.dralato.app.util.AchievementId
import com.dralato.app.util.StatKey
import com.dralato.app.util.UserPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.time.Duration
import java.util.Base64

/**
 * The view model's jobs, built as the app builds it: a signed username, then
 * DralatoApplication.initializeServices through DralatoViewModel.create.
 * Needs the AndroidKeyStore stand-in from stubs/ registered before the app's classes run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWifiAwareRadio::class])
class DralatoViewModelTest {

    private lateinit var context: Context
    private lateinit var vm: DralatoViewModel
    private lateinit var repo: DralatoRepository
    private lateinit var crypto: CryptographyManager
    private lateinit var me: String

    @Before
    fun setUp() {
        context = ApplicationProvider.getApplicationContext()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        DralatoApplication.clearServices()
        runBlocking(Dispatchers.IO) { DralatoDatabase.getDatabase(context).clearAllTables() }
        crypto = CryptographyManager(context)
        UserPreferences(context).setUsernameAndSignature("alice", crypto.signMessage("alice"))
        vm = DralatoViewModel.create(context)
        val services = DralatoApplication.getServices()!!
        repo = services.repository
        // The outbox timer stays off so queued rows can be read back as they were queued.
        services.outboxService.stop()
        me = vm.getMyPublicKey()
        idle()
    }

    @After
    fun tearDown() {
        DralatoApplication.clearServices()
        WifiAwareAir.reset()
        ReflectionHelpers.setStaticField(DralatoDatabase::class.java, "INSTANCE", null)
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    /** Runs the main looper while IO work launched by the view model finishes. */
    private fun idle() = repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

    private fun newKey(): String {
        val gen = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        return Base64.getEncoder().encodeToString(gen.generateKeyPair().public.encoded)
    }

    private fun contact(name: String, key: String = newKey(), ice: Boolean = false): ContactEntity = runBlocking {
        val now = System.currentTimeMillis()
        ContactEntity(key, name, "sig-$name", now, now, isICE = ice).also { repo.saveContact(it) }
    }

    private fun group(isCreator: Boolean = true, heartbeat: Boolean = false, lastCreator: Long = 0L): GroupEntity = runBlocking {
        val g = vm.createGroup("Team").getOrThrow()
        val updated = g.copy(isCreator = isCreator, creatorHeartbeatEnabled = heartbeat, lastCreatorMessageAt = lastCreator)
        repo.updateGroupChat(updated)
        updated
    }

    private fun member(group: GroupEntity, key: String = newKey()): String = runBlocking {
        repo.addGroupMember(GroupMembershipEntity(group.groupPublicKey, key, "m", System.currentTimeMillis(), true))
        key
    }

    /** Every queued row; the outbox list (getQueuedMessages) shows only untyped rows. */
    private fun outbox(): List<OutboxEntity> = runBlocking { repo.getMessagesToSend() }

    private fun fillOutbox(rows: Int) = runBlocking {
        val dao = DralatoDatabase.getDatabase(context).outboxDao()
        val now = System.currentTimeMillis()
        repeat(rows) { dao.insertOutboxMessage(OutboxEntity(recipientPublicKey = "x$it", content = "c", sequenceNumber = 1, priority = "1", createdAt = now, scheduledSendAt = now)) }
    }

    private fun device(name: String, key: String?): NearbyDevice = NearbyDevice(
        ReflectionHelpers.callConstructor(PeerHandle::class.java, ReflectionHelpers.ClassParameter.from(Int::class.java, 7)),
        name, name, "sig-$name", key, 1.0, System.currentTimeMillis()
    )

    /** An invite from ourselves, saved as a contact, which this device can verify and decrypt. */
    private fun selfInvite(groupName: String = "Club", signedFor: String = me, hb: String? = "CHBE", rm: List<String> = emptyList()): GroupInviteMessage {
        val (pub, priv) = crypto.generateGroupKeyPair()
        val enc = crypto.encryptGroupPrivateKey(priv, me)
        val ts = System.currentTimeMillis()
        return GroupInviteMessage(
            groupPublicKey = pub, groupName = groupName, encryptedGroupPrivateKey = enc.ciphertext,
            encryptedGroupPrivateKeyIV = enc.iv, memberCount = 1, timestamp = ts, inviterPublicKey = me,
            signature = crypto.signMessage("INVITE|$pub|$signedFor|$ts"), RM = rm, chainSeed = crypto.generateChainSeed(), chainEpoch = 0, HB = hb
        )
    }

    // ── Contacts ─────────────────────────────────────────────────────────────

    @Test
    fun discoveryStartsRefreshesAndStops() {
        vm.startDiscovery()
        assertEquals(PairingState.Discovering, vm.pairingState.value)
        vm.refreshDiscovery()
        assertEquals(PairingState.Discovering, vm.pairingState.value)
        assertTrue(vm.nearbyDevices.value.isEmpty())
        vm.stopDiscovery()
        assertEquals(PairingState.Idle, vm.pairingState.value)
        assertTrue(vm.nearbyDevices.value.isEmpty())
    }

    @Test
    fun pairingSavesTheContactWithStatsAndFirstContact() = runBlocking {
        val key = newKey()
        vm.confirmKeyExchangeRoutine(device("bob", key))
        assertEquals("bob", repo.getContact(key)!!.name)
        assertEquals(PairingState.Success, vm.pairingState.value)
        assertEquals(1L, vm.statsManager.get(StatKey.MOST_EVER_CONTACTS))
        assertEquals(1L, vm.statsManager.get(StatKey.UNIQUE_PEERS_EVER))
        assertTrue(vm.achievementManager.isEarned(AchievementId.FIRST_CONTACT))
        vm.cancelPairing()
        assertEquals(PairingState.Idle, vm.pairingState.value)
    }

    @Test
    fun pairingBranches() = runBlocking {
        contact("bob")
        val key = newKey()
        vm.confirmKeyExchangeRoutine(device("bob", key))
        assertEquals("bob 2", repo.getContact(key)!!.nickname)
        // Confirming outside VerificationRequired does nothing.
        vm.cancelPairing()
        vm.confirmKeyExchange(device("carol", newKey()))
        idle()
        assertEquals(PairingState.Idle, vm.pairingState.value)
    }

    @Test
    fun profileEditsAndRemoval() {
        val bob = contact("bob")
        vm.selectContact(bob)
        vm.updateContactNickname(bob.publicKey, "Bobby")
        vm.updateContactNotes(bob.publicKey, "met at camp")
        vm.updateContactIsICE(bob.publicKey, true)
        idle()
        val saved = runBlocking { repo.getContact(bob.publicKey)!! }
        assertEquals("Bobby", saved.nickname)
        assertEquals("met at camp", saved.notes)
        assertTrue(saved.isICE)
        vm.removeContact(bob.publicKey)
        idle()
        assertNull(runBlocking { repo.getContact(bob.publicKey) })
        assertNull(vm.selectedContact.value)
    }

    @Test
    fun quietTimeNeedsFiveMutedOfFive() {
        val keys = (1..5).map { contact("c$it").publicKey }
        keys.dropLast(1).forEach { vm.updateContactMuted(it, true); idle() }
        assertFalse(vm.achievementManager.isEarned(AchievementId.QUIET_TIME))
        vm.updateContactMuted(keys.last(), true)
        idle()
        assertTrue(vm.achievementManager.isEarned(AchievementId.QUIET_TIME))
    }

    // ── Messaging ────────────────────────────────────────────────────────────

    @Test
    fun conversationsOpenSelectAndClose() = runBlocking {
        val bob = contact("bob")
        repo.saveMessage(MessageEntity("m1", bob.publicKey, MessageDirection.RECEIVED, "c", "hi", 1L, 1, MessageStatus.SENT))
        vm.openConversation(bob.publicKey, "m1")
        assertEquals(bob.publicKey, vm.selectedContact.value!!.publicKey)
        assertEquals("m1", vm.targetMessageId.value)
        assertEquals(0, repo.getUnreadCount(bob.publicKey).first())
        vm.selectContact(bob)
        assertNull(vm.targetMessageId.value)
        vm.closeConversation()
        assertNull(vm.selectedContact.value)
    }

    @Test
    fun sendMessageSavesPendingRowAndQueues() = runBlocking {
        val bob = contact("bob")
        vm.sendMessage(bob.publicKey, "hello")
        val msg = repo.getLastMessage(bob.publicKey)!!
        assertEquals(MessageStatus.PENDING, msg.status)
        assertEquals("hello", msg.plaintextContent)
        assertEquals(msg.messageId, outbox().single().pendingMessageId)
        assertEquals(1L, vm.statsManager.get(StatKey.MESSAGES_SENT))
    }

    @Test
    fun sendMessageBranches() = runBlocking {
        val bob = contact("bob")
        vm.sendMessage(bob.publicKey, "gone", burn = true)
        assertEquals("BM", repo.getLastMessage(bob.publicKey)!!.messageType)
        assertEquals("BM", outbox().single().messageType)

        vm.statsManager.set(StatKey.MESSAGES_SENT, 98)
        vm.sendMessage(bob.publicKey, "99th")
        assertFalse(vm.achievementManager.isEarned(AchievementId.ONE_HUNDRED_MESSAGES))
        vm.sendMessage(bob.publicKey, "100th")
        assertTrue(vm.achievementManager.isEarned(AchievementId.ONE_HUNDRED_MESSAGES))

        val now = System.currentTimeMillis()
        repo.saveMessage(MessageEntity("sos", bob.publicKey, MessageDirection.RECEIVED, "c", "help", now - 60_000, 50, MessageStatus.SENT, isEmergency = true, receivedAt = now - 60_000))
        vm.sendMessage(bob.publicKey, "on my way")
        assertTrue(vm.achievementManager.isEarned(AchievementId.FIRST_RESPONDER))

        // A send over the daily limit rolls the saved row back, and so does a full outbox.
        val before = repo.getAllMessagesSync().size
        repeat(500) { repo.recordRateLimitMessage(crypto.getPublicKeyString(), bob.publicKey, "limit$it") }
        vm.sendMessage(bob.publicKey, "too many")
        assertEquals(before, repo.getAllMessagesSync().size)
        fillOutbox(DralatoProtocol.MAX_OUTBOX_QUEUE_SIZE)
        vm.sendMessage(bob.publicKey, "no room")
        assertEquals(before, repo.getAllMessagesSync().size)
    }

    @Test
    fun draftsDeleteAndBurnRead() = runBlocking {
        vm.setDraftMessage("k", "draft")
        assertEquals("draft", vm.getDraftMessage("k"))
        vm.setDraftMessage("k", "")
        assertEquals("", vm.getDraftMessage("k"))
        vm.setDraftMessage("k", "again")
        vm.clearDraftMessage("k")
        assertEquals("", vm.getDraftMessage("k"))

        val bob = contact("bob")
        repo.saveMessage(MessageEntity("m1", bob.publicKey, MessageDirection.RECEIVED, "c", "hi", 1L, 1, MessageStatus.SENT))
        vm.deleteMessage("m1")
        idle()
        assertNull(repo.getMessage("m1"))
        vm.onBurnMessageRead()
        assertEquals(1L, vm.statsManager.get(StatKey.BURN_MESSAGES_READ))
    }

    @Test
    fun searchFindsContactAndGroupHitsNewestFirst() = runBlocking {
        val bob = contact("bob")
        val g = group()
        repo.saveMessage(MessageEntity("m1", bob.publicKey, MessageDirection.RECEIVED, "c", "pizza tonight", 100L, 1, MessageStatus.SENT))
        repo.saveGroupChatMessage(GroupMessageEntity("g1", g.groupPublicKey, bob.publicKey, "", "pizza for all", 200L))
        val watcher = CoroutineScope(Dispatchers.Main).launch { vm.groupChats.collect {} }
        idle()
        val hits = vm.searchMessages("pizza")
        watcher.cancel()
        assertEquals(listOf("g1", "m1"), hits.map { it.id })
        assertTrue(hits[0] is DralatoViewModel.SearchResult.GroupMessage)
        assertTrue(vm.searchMessages("  ").isEmpty())
    }

    // ── SOS ──────────────────────────────────────────────────────────────────

    @Test
    fun sosGoesToEveryIceContact() = runBlocking {
        val a = contact("a", ice = true)
        val b = contact("b", ice = true)
        contact("c")
        assertEquals(2, vm.sendSOSToAllICEContacts())
        assertTrue(repo.getLastMessage(a.publicKey)!!.isEmergency)
        assertTrue(repo.getLastMessage(b.publicKey)!!.isEmergency)
        val rows = outbox()
        assertEquals(setOf(a.publicKey, b.publicKey), rows.map { it.recipientPublicKey }.toSet())
        assertTrue(rows.all { it.priority == com.dralato.app.messaging.MessagePriority.EMERGENCY.ordinal.toString() })
        assertTrue(vm.achievementManager.isEarned(AchievementId.SOS))
    }

    @Test
    fun sosWithoutIceContactsSendsNothing() = runBlocking {
        contact("c")
        assertEquals(0, vm.sendSOSToAllICEContacts())
        assertFalse(vm.achievementManager.isEarned(AchievementId.SOS))
    }

    // ── Groups ───────────────────────────────────────────────────────────────

    @Test
    fun createGroupMakesKeysSeedAndCreatorMembership() = runBlocking {
        val g = vm.createGroup("Team").getOrThrow()
        assertTrue(g.isCreator)
        assertNotNull(g.chainSeed)
        assertEquals(listOf(me), vm.getGroupMembers(g.groupPublicKey).map { it.memberPublicKey })
        assertTrue(vm.createGroup(" ").isFailure)
        assertTrue(vm.createGroup("x".repeat(31)).isFailure)
    }

    @Test
    fun waitingForGroupInviteFollowsStartAndStop() {
        vm.startWaitingForGroupInvite()
        assertTrue(vm.waitingForGroupInvite.value)
        vm.stopWaitingForGroupInvite()
        assertFalse(vm.waitingForGroupInvite.value)
    }

    @Test
    fun inviteIsReceivedAndAccepted() = runBlocking {
        contact("me-as-contact", key = me)
        val removedHash = DralatoProtocol.getShortHash(newKey())
        val invite = selfInvite(rm = listOf(removedHash))
        vm.receiveGroupInvite(invite, "Alice")
        idle()
        assertEquals("Alice", vm.pendingGroupInvite.value!!.inviterName)
        vm.acceptGroupInvite()
        val g = repo.getGroupChat(invite.groupPublicKey)!!
        assertTrue(g.creatorHeartbeatEnabled)
        assertFalse(g.isCreator)
        assertTrue(vm.isGroupMemberRemovedByCreator(g.groupPublicKey, removedHash))
        assertTrue(vm.getGroupMembers(g.groupPublicKey).any { it.memberPublicKey == invite.inviterPublicKey })
        assertNull(vm.pendingGroupInvite.value)

        vm.receiveGroupInvite(selfInvite(), "Alice")
        idle()
        vm.declineGroupInvite()
        assertNull(vm.pendingGroupInvite.value)
    }

    @Test
    fun invitesFromStrangersOrWithBadSignaturesAreDropped() {
        vm.receiveGroupInvite(selfInvite())
        idle()
        assertNull(vm.pendingGroupInvite.value)
        contact("me-as-contact", key = me)
        vm.receiveGroupInvite(selfInvite(signedFor = newKey()))
        idle()
        assertNull(vm.pendingGroupInvite.value)
    }

    @Test
    fun oversizedInviteFieldIsRecordedAsItsViolation() = runBlocking {
        contact("me-as-contact", key = me)
        vm.receiveGroupInvite(selfInvite(groupName = "n".repeat(31)))
        idle()
        assertNull(vm.pendingGroupInvite.value)
        assertEquals(listOf(me), vm.getAllViolationRecords().map { it.peerPublicKey })
        assertEquals(1, vm.getViolationMetrics().totalViolations)
    }

    @Test
    fun sendGroupInviteQueuesTheInviteAndAddsTheMember() = runBlocking {
        val g = group()
        val bob = contact("bob")
        vm.sendGroupInvite(g.groupPublicKey, bob.publicKey, "bob")
        val row = outbox().single()
        assertEquals("GROUP-INVITE", row.messageType)
        assertTrue(row.content.contains("\"messageType\":\"GROUP-INVITE\""))
        assertTrue(vm.getGroupMembers(g.groupPublicKey).any { it.memberPublicKey == bob.publicKey })
    }

    @Test
    fun sendGroupInviteRefusals() = runBlocking {
        val bob = contact("bob")
        val joined = group(isCreator = false)
        assertTrue(runCatching { vm.sendGroupInvite(joined.groupPublicKey, bob.publicKey, "bob") }.exceptionOrNull() is SecurityException)
        val own = group()
        fillOutbox(DralatoProtocol.MAX_OUTBOX_QUEUE_SIZE)
        assertTrue(runCatching { vm.sendGroupInvite(own.groupPublicKey, bob.publicKey, "bob") }.exceptionOrNull() is IllegalStateException)
        assertFalse(vm.getGroupMembers(own.groupPublicKey).any { it.memberPublicKey == bob.publicKey })
    }

    @Test
    fun addGroupMemberRefusesAtFifty() = runBlocking {
        val g = group()
        repeat(49) { member(g, "k$it") }
        assertTrue(runCatching { vm.addGroupMember(g.groupPublicKey, "k50", "x") }.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun removalByCreatorRotatesSeedAndTellsTheRest() = runBlocking {
        val g = group()
        val stays = member(g)
        val goes = member(g)
        vm.removeGroupMemberByCreator(g.groupPublicKey, goes)
        val after = repo.getGroupChat(g.groupPublicKey)!!
        assertNotEquals(g.chainSeed, after.chainSeed)
        assertEquals(0, after.chainEpoch)
        val csu = outbox().filter { it.messageType == DralatoProtocol.MSG_TYPE_CHAIN_SEED_UPDATE }
        assertEquals(listOf(stays), csu.map { it.recipientPublicKey })
        val hash = DralatoProtocol.getShortHash(goes)
        assertTrue(vm.isGroupMemberRemovedByCreator(g.groupPublicKey, hash))
        vm.reAddGroupMemberByCreator(g.groupPublicKey, goes)
        assertFalse(vm.isGroupMemberRemovedByCreator(g.groupPublicKey, hash))

        vm.sendGroupSystemMessage(g.groupPublicKey, "note", "GROUP-ACHIEVEMENT-SHARED")
        idle()
        assertEquals(listOf("GROUP-ACHIEVEMENT-SHARED"), repo.getGroupChatMessages(g.groupPublicKey).first().map { it.messageType })
    }

    @Test
    fun ignoredSendersLastMessageIsHidden() = runBlocking {
        val g = group()
        repo.saveGroupChatMessage(GroupMessageEntity("g1", g.groupPublicKey, "spammer", "", "buy", 1L))
        assertNotNull(vm.getLastGroupChatMessageFlow(g.groupPublicKey).first())
        vm.ignoreGroupMember(g.groupPublicKey, "spammer")
        assertNull(vm.getLastGroupChatMessageFlow(g.groupPublicKey).first())
        vm.unignoreGroupMember(g.groupPublicKey, "spammer")
        assertNotNull(vm.getLastGroupChatMessageFlow(g.groupPublicKey).first())
    }

    @Test
    fun groupSettings() = runBlocking {
        val g = group()
        vm.selectGroup(g)
        vm.updateGroupName(g.groupPublicKey, " ")
        vm.updateGroupName(g.groupPublicKey, "y".repeat(31))
        assertEquals("Team", repo.getGroupChat(g.groupPublicKey)!!.groupName)
        vm.updateGroupName(g.groupPublicKey, "Crew")
        assertEquals("Crew", vm.selectedGroup.value!!.groupName)
        vm.updateGroupMuted(g.groupPublicKey, true)
        vm.updateGroupHeartbeatEnabled(g.groupPublicKey, true)
        idle()
        val saved = repo.getGroupChat(g.groupPublicKey)!!
        assertTrue(saved.muted)
        assertTrue(saved.creatorHeartbeatEnabled)
    }

    @Test
    fun creatorHeartbeatExpiry() = runBlocking {
        val day = 24 * 60 * 60 * 1000L
        val now = System.currentTimeMillis()
        assertTrue(vm.isCreatorHeartbeatExpired("unknown"))
        assertFalse(vm.isCreatorHeartbeatExpired(group(isCreator = true, heartbeat = true).groupPublicKey))
        assertTrue(vm.isCreatorHeartbeatExpired(group(isCreator = false, heartbeat = true).groupPublicKey))
        assertFalse(vm.isCreatorHeartbeatExpired(group(isCreator = false, heartbeat = true, lastCreator = now - 7 * day + 5_000).groupPublicKey))
        assertTrue(vm.isCreatorHeartbeatExpired(group(isCreator = false, heartbeat = true, lastCreator = now - 7 * day - 5_000).groupPublicKey))
    }

    @Test
    fun leaveGroupQueuesMemberLeftThenDeletes() {
        val g = group(isCreator = false)
        member(g)
        vm.leaveGroup(g.groupPublicKey)
        idle()
        assertTrue(outbox().any { it.messageType == "GROUP-MEMBER-LEFT" })
        assertNull(runBlocking { repo.getGroupChat(g.groupPublicKey) })
    }

    @Test
    fun leaveGroupBranches() {
        // Expired creator heartbeat: deleted locally without a message.
        val silent = group(isCreator = false, heartbeat = true)
        member(silent)
        vm.leaveGroup(silent.groupPublicKey)
        idle()
        assertNull(runBlocking { repo.getGroupChat(silent.groupPublicKey) })
        // Queueing refused: the group stays.
        val kept = group(isCreator = false)
        member(kept)
        fillOutbox(DralatoProtocol.MAX_OUTBOX_QUEUE_SIZE)
        vm.leaveGroup(kept.groupPublicKey)
        idle()
        assertNotNull(runBlocking { repo.getGroupChat(kept.groupPublicKey) })
    }

    @Test
    fun deleteGroupHidesAtOnceAndDeletesAfterBroadcast() {
        val g = group()
        member(g)
        vm.deleteGroup(g.groupPublicKey)
        assertTrue(g.groupPublicKey in vm.pendingDeleteGroupKeys.value)
        idle()
        assertNull(runBlocking { repo.getGroupChat(g.groupPublicKey) })
        assertTrue(vm.pendingDeleteGroupKeys.value.isEmpty())

        val joined = group(isCreator = false)
        vm.deleteGroup(joined.groupPublicKey)
        idle()
        assertNotNull(runBlocking { repo.getGroupChat(joined.groupPublicKey) })
    }

    @Test
    fun groupChatSendReadAndSelect() = runBlocking {
        val g = group()
        vm.sendGroupMessage(g.groupPublicKey, "hi all", false)
        vm.sendGroupMessage(g.groupPublicKey, "secret", true)
        idle()
        val own = repo.getGroupChatMessages(g.groupPublicKey).first()
        assertEquals(setOf("GROUP-MESSAGE", "BM"), own.map { it.messageType }.toSet())
        assertEquals(0, vm.getGroupUnreadCount(g.groupPublicKey))

        repo.saveGroupChatMessage(GroupMessageEntity("in", g.groupPublicKey, "other", "", "yo", 5L))
        assertEquals(1, vm.getGroupUnreadCount(g.groupPublicKey))
        vm.openGroupConversation(g.groupPublicKey)
        vm.markGroupMessagesRead(g.groupPublicKey)
        assertEquals(0, vm.getGroupUnreadCount(g.groupPublicKey))
        vm.deleteGroupMessage("in")
        idle()
        assertNull(repo.getGroupChatMessage("in"))
        vm.selectGroup(g, "target")
        assertEquals("target", vm.targetMessageId.value)
    }

    @Test
    fun groupRemovalIsAnnounced() {
        val seen = mutableListOf<String>()
        val job = CoroutineScope(Dispatchers.Main).launch { vm.groupRemovalEvent.collect { seen += it } }
        idle()
        vm.notifyGroupRemoval("Team")
        idle()
        job.cancel()
        assertEquals(listOf("Team"), seen)
    }

    // ── Outbox ───────────────────────────────────────────────────────────────

    @Test
    fun queuedAndExpiredRowsAreListedRetriedAndDeleted() = runBlocking {
        val bob = contact("bob")
        vm.sendMessage(bob.publicKey, "hello")
        assertEquals(1, vm.queuedMessages.first().size)
        val now = System.currentTimeMillis()
        val id = DralatoDatabase.getDatabase(context).outboxDao().insertOutboxMessage(
            OutboxEntity(recipientPublicKey = bob.publicKey, content = "old", sequenceNumber = 2, priority = "1", createdAt = now, scheduledSendAt = now, status = "EXPIRED"))
        assertEquals(listOf(id), vm.expiredMessages.first().map { it.id })
        vm.retryExpiredMessage(id)
        idle()
        assertTrue(vm.expiredMessages.first().isEmpty())
        repo.updateOutboxStatus(id, "EXPIRED")
        vm.deleteExpiredMessage(id)
        idle()
        assertNull(repo.getOutboxMessage(id))
    }

    @Test
    fun deletingAFreshQueuedMessageIsAWrongNumber() = runBlocking {
        val bob = contact("bob")
        vm.sendMessage(bob.publicKey, "oops")
        val row = outbox().single()
        vm.deleteQueuedMessage(row.id)
        idle()
        assertTrue(outbox().isEmpty())
        assertNull(repo.getMessage(row.pendingMessageId!!))
        assertTrue(vm.achievementManager.isEarned(AchievementId.WRONG_NUMBER))
    }

    @Test
    fun stoppedQueueEarnsCautiousAfterFiveMinutes() {
        vm.startQueue()
        assertTrue(vm.isQueueRunning.value)
        vm.stopQueue()
        assertFalse(vm.isQueueRunning.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4))
        vm.startQueue()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertFalse(vm.achievementManager.isEarned(AchievementId.CAUTIOUS))
        vm.stopQueue()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertTrue(vm.achievementManager.isEarned(AchievementId.CAUTIOUS))
    }

    @Test
    fun outboxIsFullOnlyAtTheQueueLimit() {
        val job = CoroutineScope(Dispatchers.Main).launch { vm.isOutboxFull.collect {} }
        fillOutbox(DralatoProtocol.MAX_OUTBOX_QUEUE_SIZE - 1)
        idle()
        assertFalse(vm.isOutboxFull.value)
        fillOutbox(1)
        idle()
        assertTrue(vm.isOutboxFull.value)
        job.cancel()
        vm.sendAllNow()
        idle()
    }

    // ── Games ────────────────────────────────────────────────────────────────

    @Test
    fun challengeAcceptDeclineAndCancel() = runBlocking<Unit> {
        val bob = contact("bob")
        val (sent, challenge) = vm.gameManager.createChallenge("TIC_TAC_TOE", bob.publicKey)
        vm.sendGameMessage(bob.publicKey, challenge)
        assertEquals("GAME", outbox().single().messageType)
        vm.cancelGame(sent, bob.publicKey, "TIC_TAC_TOE")
        assertEquals(1, outbox().size)
        assertEquals("PENDING", repo.getGame(sent)!!.status)

        vm.gameManager.receiveChallenge("in1", "TIC_TAC_TOE", bob.publicKey)
        vm.acceptGame("TIC_TAC_TOE", bob.publicKey)
        assertEquals("ACTIVE", repo.getGame("in1")!!.status)
        assertTrue(outbox().any { it.content == "GAME-ACCEPT|in1" })

        vm.gameManager.receiveChallenge("in2", "TIC_TAC_TOE", bob.publicKey)
        vm.declineGame(bob.publicKey)
        assertEquals("DECLINED", repo.getGame("in2")!!.status)
        assertTrue(outbox().any { it.content == "GAME-DECLINE|in2" })
        assertEquals(setOf(sent, "in1"), vm.activeGames.first().map { it.sessionId }.toSet())
    }

    // ── Achievements and backup ──────────────────────────────────────────────

    @Test
    fun showcaseAndAchievementSharing() = runBlocking {
        val bob = contact("bob")
        vm.shareShowcaseToContact(bob.publicKey)
        idle()
        assertTrue(outbox().isEmpty())
        vm.achievementManager.award(AchievementId.SOS)
        vm.saveShowcaseSlot(0, AchievementId.SOS)
        assertEquals(AchievementId.SOS, vm.showcaseSlotIds.value[0])
        vm.shareShowcaseToContact(bob.publicKey)
        vm.shareAchievementToContact(bob.publicKey, AchievementId.SOS, 1L)
        val g = group()
        vm.shareAchievementToGroup(g.groupPublicKey, AchievementId.SOS, 1L)
        idle()
        assertEquals(setOf("SHOWCASE-SHARED", "GROUP-ACHIEVEMENT-SHARED"), outbox().filter { it.recipientPublicKey == bob.publicKey }.map { it.messageType }.toSet())
        assertEquals(listOf("GROUP-ACHIEVEMENT-SHARED"), repo.getGroupChatMessages(g.groupPublicKey).first().map { it.messageType })
    }

    @Test
    fun backupRoundTripAndMalformedFile() = runBlocking {
        val bob = contact("bob")
        val created = vm.createBackup("Str0ng!Passw0rd", true, true) as BackupResult.Success
        repo.deleteContact(bob.publicKey)
        val json = vm.backupManager.exportToJson(created.encryptedData)
        val restored = vm.restoreBackup(json, "Str0ng!Passw0rd", created.backupCode)
        assertTrue(restored is RestoreResult.Success)
        assertNotNull(repo.getContact(bob.publicKey))
        val bad = vm.restoreBackup("{not json", "Str0ng!Passw0rd", created.backupCode)
        assertTrue((bad as RestoreResult.Failed).message.startsWith("Invalid backup file"))
    }

    // ── Diagnostics ──────────────────────────────────────────────────────────

    @Test
    fun violationsCanBeListedAndCleared() = runBlocking {
        val peer = newKey()
        DralatoApplication.getServices()!!.peerReputationManager.recordViolation(peer, ViolationType.OVERSIZED_IV, ViolationSeverity.MODERATE)
        assertTrue(vm.hasActiveViolations.value)
        assertEquals(listOf(peer), vm.getAllViolationRecords().map { it.peerPublicKey })
        assertFalse(vm.isPeerBanned(peer))
        vm.unbanPeer(peer)
        assertTrue(vm.getAllViolationRecords().isEmpty())
        DralatoApplication.getServices()!!.peerReputationManager.recordViolation(peer, ViolationType.OVERSIZED_IV, ViolationSeverity.MODERATE)
        vm.clearAllViolations()
        assertEquals(0, vm.getViolationMetrics().totalViolations)
        assertFalse(vm.hasActiveViolations.value)
    }

    @Test
    fun transportFiguresFollowTheManagers() {
        assertEquals(0, vm.getActivePeerCount())
        assertTrue(vm.getActivePeerKeys().isEmpty())
        assertEquals(0, vm.getTransmissionStats().totalMessages)
        assertEquals(0, vm.relayStats.value.messagesForwarded)
        vm.startDiscovery()
        idle()
        val state = DralatoApplication.getServices()!!.wifiAwareManager.connectionState.value
        val active = state is ConnectionState.Ready || state is ConnectionState.Discovering || state is ConnectionState.ExchangingKeys
        assertEquals(active, vm.isWiFiAwareActive.value)
    }
}
