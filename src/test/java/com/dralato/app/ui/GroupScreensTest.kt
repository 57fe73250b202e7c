package com.dralato.app.ui

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.dralato.app.DralatoApplication
import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.database.ContactEntity
import com.dralato.app.database.DralatoDatabase
import com.dralato.app.database.DralatoRepository
import com.dralato.app.database.GroupEntity
import com.dralato.app.database.GroupMembershipEntity
import com.dralato.app.database.GroupMessageEntity
import com.dralato.app.database.OutboxEntity
import com.dralato.app.protocol.DralatoProtocol
import com.dralato.app.protocol.GroupInviteMessage
import com.dralato.app.stubs.ShadowWifiAwareRadio
import com.dralato.app.stubs.WifiAwareAir
import com.dralato.app.util.UserPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Base64

/**
 * Creating and joining groups in the Contacts tab, the group chat and group management, composed
 * with the view model the app builds (DralatoViewModel.create over DralatoApplication's services).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWifiAwareRadio::class])
class GroupScreensTest {

    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComponentActivity(compose)

    private lateinit var context: Application
    private lateinit var vm: DralatoViewModel
    private lateinit var repo: DralatoRepository
    private lateinit var crypto: CryptographyManager
    private lateinit var me: String

    @Before
    fun setUp() {
        context = ApplicationProvider.getApplicationContext()
        DralatoApplication.clearServices()
        WifiAwareAir.reset()
        runBlocking(Dispatchers.IO) { DralatoDatabase.getDatabase(context).clearAllTables() }
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        crypto = CryptographyManager(context)
        UserPreferences(context).setUsernameAndSignature("me", crypto.signMessage("me"))
        vm = DralatoViewModel.create(context)
        val services = DralatoApplication.getServices()!!
        repo = services.repository
        // The outbox timer stays off so queued rows can be read back as they were queued.
        services.outboxService.stop()
        me = vm.getMyPublicKey()
    }

    @After
    fun tearDown() = DralatoApplication.clearServices()

    /** Waits while the view model's work runs; its steps on the main looper run only when it is idled. */
    private fun waitFor(condition: suspend () -> Boolean) =
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); runBlocking { condition() } }

    private fun waitForText(text: String) = compose.waitUntil(5_000) {
        shadowOf(Looper.getMainLooper()).idle()
        Snapshot.sendApplyNotifications()
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Clicks through the node's semantics, so a button under a snackbar or below the fold still gets it. */
    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    private fun newKey(): String {
        val gen = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        return Base64.getEncoder().encodeToString(gen.generateKeyPair().public.encoded)
    }

    private fun contact(name: String, key: String = newKey()): ContactEntity = runBlocking {
        ContactEntity(key, name, "sig-$name", 1_000L, 1_000L).also { repo.saveContact(it) }
    }

    private fun group(isCreator: Boolean = true, heartbeat: Boolean = false): GroupEntity = runBlocking {
        val g = vm.createGroup("Hikers").getOrThrow().copy(isCreator = isCreator, creatorHeartbeatEnabled = heartbeat)
        repo.updateGroupChat(g)
        g
    }

    private fun member(group: GroupEntity, name: String, key: String = newKey()): GroupMembershipEntity = runBlocking {
        GroupMembershipEntity(group.groupPublicKey, key, name, 2_000L, true).also { repo.addGroupMember(it) }
    }

    private fun groupMessage(group: GroupEntity, id: String, sender: String, text: String, type: String? = null) = runBlocking {
        repo.saveGroupChatMessage(GroupMessageEntity(id, group.groupPublicKey, sender, "", text, 3_000L, messageType = type))
    }

    private fun fillOutbox() = runBlocking {
        val dao = DralatoDatabase.getDatabase(context).outboxDao()
        repeat(DralatoProtocol.MAX_OUTBOX_QUEUE_SIZE) {
            dao.insertOutboxMessage(OutboxEntity(recipientPublicKey = "x$it", content = "c", sequenceNumber = 1, priority = "1", createdAt = 1L, scheduledSendAt = 1L))
        }
    }

    /** An invite from ourselves (saved as a contact), which this device can verify and decrypt. */
    private fun selfInvite(groupName: String): GroupInviteMessage {
        val (pub, priv) = crypto.generateGroupKeyPair()
        val enc = crypto.encryptGroupPrivateKey(priv, me)
        val ts = System.currentTimeMillis()
        return GroupInviteMessage(
            groupPublicKey = pub, groupName = groupName, encryptedGroupPrivateKey = enc.ciphertext,
            encryptedGroupPrivateKeyIV = enc.iv, memberCount = 1, timestamp = ts, inviterPublicKey = me,
            signature = crypto.signMessage("INVITE|$pub|$me|$ts"), chainSeed = crypto.generateChainSeed(), chainEpoch = 0, HB = "CHBD",
        )
    }

    /** The group chat as the shell places it: messages from the view model, sends through sendGroupMessage. */
    private fun openChat(group: GroupEntity, sent: MutableList<Pair<String, Boolean>> = mutableListOf()) = compose.setContent {
        val messages by remember { vm.getGroupMessages(group.groupPublicKey, 100) }.collectAsState(initial = emptyList())
        GroupChatScreen(
            group.groupPublicKey, group, messages,
            { text, burn ->
                sent += text to burn
                vm.viewModelScope.launch { vm.sendGroupMessage(group.groupPublicKey, text, burn) }
            },
            {}, {}, {}, {}, vm, "small", false,
        )
    }

    /** Group management as the shell places it: the stored group and its members from the view model. */
    private fun openManagement(group: GroupEntity, onBack: () -> Unit = {}) = compose.setContent {
        val stored by remember { vm.getGroupFlow(group.groupPublicKey) }.collectAsState(initial = group)
        val members by remember { vm.getGroupMembersFlow(group.groupPublicKey) }.collectAsState(initial = emptyList())
        stored?.let { GroupManagementScreen(it, members, emptyList(), vm, onBack, false, false) }
    }

    // ── Contacts tab: create, join, invite ──────────────────────────────────

    @Test
    fun creatingAGroupFromTheContactsTabListsItWithMeAsCreator() {
        compose.setContent { ContactsScreen(vm, false, {}, {}, {}, false) }
        compose.onNodeWithContentDescription("New Group").performClick()
        compose.onNodeWithText("Create Group").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("x".repeat(31))
        compose.onNodeWithText("Create").performClick()
        assertTrue(runBlocking { repo.getAllGroupChatsSync() }.isEmpty())

        compose.onNode(hasSetTextAction()).performTextReplacement("Hikers")
        compose.onNodeWithText("Create").performClick()
        waitFor { repo.getAllGroupChatsSync().isNotEmpty() }
        compose.waitUntil(5_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        waitForText("Hikers")
        val group = runBlocking { repo.getAllGroupChatsSync() }.single()
        assertTrue(group.isCreator)
        assertEquals(listOf(me), runBlocking { repo.getGroupChatMembers(group.groupPublicKey) }.map { it.memberPublicKey })
    }

    @Test
    fun joinWaitsForAnInviteWhichCanBeAcceptedOrDeclined() {
        contact("me-as-contact", key = me)
        compose.setContent { ContactsScreen(vm, false, {}, {}, {}, false) }
        compose.onNodeWithContentDescription("New Group").performClick()
        compose.onNodeWithText("Join Group").performClick()
        compose.onNodeWithText("Waiting for an invite").assertExists()
        assertTrue(vm.waitingForGroupInvite.value)

        val club = selfInvite("Club")
        vm.receiveGroupInvite(club, "Alice")
        waitForText("Alice invites you to the group \"Club\".")
        compose.onNodeWithText("Accept").performClick()
        // Accepting stores the group and ends the waiting.
        waitFor { repo.getGroupChat(club.groupPublicKey) != null && !vm.waitingForGroupInvite.value }

        vm.startWaitingForGroupInvite()
        vm.receiveGroupInvite(selfInvite("Choir"), "Alice")
        waitForText("Alice invites you to the group \"Choir\".")
        compose.onNodeWithText("Decline").performClick()
        compose.runOnIdle {
            assertNull(vm.pendingGroupInvite.value)
            assertFalse(vm.waitingForGroupInvite.value)
        }
    }

    // ── Group chat ───────────────────────────────────────────────────────────

    @Test
    fun sendingWithBurnOnSendsTheFlagAndClearsTheDraft() {
        val g = group()
        member(g, "Bob")
        vm.setDraftMessage(g.groupPublicKey, "draft")
        val sent = mutableListOf<Pair<String, Boolean>>()
        openChat(g, sent)
        compose.onNode(hasSetTextAction()).performTextReplacement("hi")
        compose.onNodeWithContentDescription("Enable burn message").performClick()
        compose.onNodeWithContentDescription("Send").performClick()
        assertEquals(listOf("hi" to true), sent)
        assertEquals("", vm.getDraftMessage(g.groupPublicKey))
        waitFor { repo.getGroupChatMessages(g.groupPublicKey).first().any { it.plaintextContent == "hi" && it.messageType == "BM" } }
    }

    @Test
    fun theLengthBannerShowsAbove400CharactersAndSendStopsAbove500() {
        val g = group()
        openChat(g)
        val field = compose.onNode(hasSetTextAction())
        field.performTextReplacement("a".repeat(400))
        compose.onNodeWithText("400 / 500 characters").assertDoesNotExist()
        field.performTextReplacement("a".repeat(401))
        compose.onNodeWithText("401 / 500 characters").assertExists()
        compose.onNodeWithContentDescription("Send").assertIsEnabled()
        field.performTextReplacement("a".repeat(501))
        compose.onNodeWithContentDescription("Send").assertIsNotEnabled()
    }

    @Test
    fun sendStopsWhileTheOutboxIsFull() {
        fillOutbox()
        compose.setContent {
            val isOutboxFull = vm.isOutboxFull.collectAsState()
            GroupChatScreenInputBar(
                remember { mutableStateOf("hi") }, remember { mutableStateOf(false) }, vm, "G",
                remember { mutableStateOf(false) }, { _, _ -> }, isOutboxFull, remember { mutableIntStateOf(0) },
            )()
        }
        compose.waitUntil(5_000) { vm.isOutboxFull.value }
        compose.onNodeWithContentDescription("Send").assertIsNotEnabled()
    }

    @Test
    fun sendStopsWhenTheCreatorHeartbeatHasExpired() {
        // A joined group with the heartbeat on whose creator was never heard from.
        val g = group(isCreator = false, heartbeat = true)
        openChat(g)
        compose.onNode(hasSetTextAction()).performTextReplacement("hi")
        waitForText("The group creator has not been heard from for more than 7 days. Sending is paused.")
        compose.onNodeWithContentDescription("Send").assertIsNotEnabled()
    }

    @Test
    fun aBubbleCanBeCopiedDeletedAndABurnMessageReadOnce() {
        val g = group()
        val bob = member(g, "Bob")
        groupMessage(g, "m1", bob.memberPublicKey, "copy me")
        groupMessage(g, "m2", bob.memberPublicKey, "delete me")
        groupMessage(g, "m3", bob.memberPublicKey, "self destruct", DralatoProtocol.MSG_TYPE_BURN_MESSAGE)
        openChat(g)
        waitForText("copy me")

        compose.onNodeWithText("copy me").performTouchInput { longClick() }
        compose.onNodeWithText("Copy").performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("copy me", clipboard.primaryClip!!.getItemAt(0).text.toString())

        compose.onNodeWithText("delete me").performTouchInput { longClick() }
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Delete message?").assertExists()
        compose.onNodeWithText("Delete").performClick()
        waitFor { repo.getGroupChatMessage("m2") == null }

        compose.onNodeWithText("self destruct").assertDoesNotExist()
        compose.onNodeWithText("Tap to read").performClick()
        compose.onNodeWithText("Read").performClick()
        compose.onNodeWithText("self destruct").assertExists()
        compose.onNodeWithText("Close").performClick()
        waitFor { repo.getGroupChatMessage("m3") == null }
    }

    @Test
    fun messagesOfAnIgnoredMemberAreHidden() {
        val g = group()
        val bob = member(g, "Bob")
        val carol = member(g, "Carol")
        groupMessage(g, "b1", bob.memberPublicKey, "from bob")
        groupMessage(g, "c1", carol.memberPublicKey, "from carol")
        runBlocking { repo.ignoreGroupMember(g.groupPublicKey, carol.memberPublicKey) }
        openChat(g)
        waitForText("from bob")
        compose.onNodeWithText("from carol").assertDoesNotExist()
    }

    // ── Group management ─────────────────────────────────────────────────────

    @Test
    fun renameMuteAndHeartbeatAreStored() {
        val g = group()
        openManagement(g)
        compose.onNodeWithContentDescription("Rename group").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Walkers")
        compose.onNodeWithText("Save").performClick()
        waitFor { repo.getGroupChat(g.groupPublicKey)!!.groupName == "Walkers" }

        compose.onNodeWithContentDescription("Mute group").performClick()
        waitFor { repo.getGroupChat(g.groupPublicKey)!!.muted }
        compose.onNode(isToggleable()).performClick()
        waitFor { repo.getGroupChat(g.groupPublicKey)!!.creatorHeartbeatEnabled }
    }

    @Test
    fun aMemberIsIgnoredThenUnignored() {
        val g = group()
        val bob = member(g, "Bob")
        openManagement(g)
        waitForText("Bob")
        compose.onNodeWithContentDescription("Member options").performClick()
        compose.onNodeWithText("Ignore").performClick()
        compose.onNodeWithText("Ignore").performClick()
        waitFor { repo.isGroupMemberIgnored(g.groupPublicKey, bob.memberPublicKey) }
        waitForText("Unignore")
        click("Unignore")
        waitFor { !repo.isGroupMemberIgnored(g.groupPublicKey, bob.memberPublicKey) }
    }

    @Test
    fun theCreatorRemovesAMember() {
        val g = group()
        member(g, "Ann")
        val bob = member(g, "Bob")
        openManagement(g)
        waitForText("Bob")
        compose.onAllNodesWithContentDescription("Member options")[1].performClick()
        compose.onNodeWithText("Remove from group").performClick()
        compose.onNodeWithText("Remove").performClick()
        waitFor { repo.getGroupMembership(g.groupPublicKey, bob.memberPublicKey) == null }
        waitForText("Removed Bob")
        compose.onNodeWithText("Bob").assertDoesNotExist()
        waitFor { repo.getGroupChatMessages(g.groupPublicKey).first().any { it.messageType == DralatoProtocol.MSG_TYPE_GROUP_MEMBER_REMOVED } }
    }

    @Test
    fun aMemberLeavesTheGroup() {
        val joined = group(isCreator = false)
        member(joined, "Ann")
        var back = 0
        openManagement(joined, onBack = { back++ })
        click("Leave group")
        click("Leave")
        waitFor { repo.getGroupChat(joined.groupPublicKey) == null }
        assertEquals(1, back)
    }

    @Test
    fun theCreatorDeletesTheGroup() {
        val own = group()
        member(own, "Ann")
        var back = 0
        openManagement(own, onBack = { back++ })
        click("Delete group")
        click("Delete")
        waitFor { repo.getGroupChat(own.groupPublicKey) == null }
        assertEquals(1, back)
    }
}
