package com.dralato.app.ui

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.net.wifi.aware.PeerHandle
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.dralato.app.DralatoApplication
import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.database.ContactEntity
import com.dralato.app.database.DralatoDatabase
import com.dralato.app.database.DralatoRepository
import com.dralato.app.database.GroupEntity
import com.dralato.app.database.MessageDirection
import com.dralato.app.database.MessageEntity
import com.dralato.app.database.MessageStatus
import com.dralato.app.network.NearbyDevice
import com.dralato.app.stubs.ShadowWifiAwareRadio
import com.dralato.app.stubs.WifiAwareAir
import com.dralato.app.util.UserPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.util.ReflectionHelpers
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Base64

/**
 * The Messages and Contacts tabs, the 1:1 chat, add contact and the contact profile, composed with
 * the view model the app builds (DralatoViewModel.create over DralatoApplication's services).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWifiAwareRadio::class])
class ConversationScreensTest {

    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComponentActivity(compose)

    private lateinit var context: Application
    private lateinit var viewModel: DralatoViewModel
    private lateinit var repository: DralatoRepository
    private val alice = ContactEntity(ecPublicKey(), "Alice", "sig", 1_000L, 1_000L)

    private fun ecPublicKey(): String {
        val gen = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        return Base64.getEncoder().encodeToString(gen.generateKeyPair().public.encoded)
    }

    @Before
    fun setUp() {
        context = ApplicationProvider.getApplicationContext()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        WifiAwareAir.reset()
        DralatoApplication.clearServices()
        runBlocking(Dispatchers.IO) { DralatoDatabase.getDatabase(context).clearAllTables() }
        UserPreferences(context).setUsernameAndSignature("me", CryptographyManager(context).signMessage("me"))
        viewModel = DralatoViewModel.create(context)
        val services = DralatoApplication.getServices()!!
        repository = services.repository
        // The outbox timer stays off so a queued row can be read back as it was queued.
        services.outboxService.stop()
        runBlocking { repository.saveContact(alice) }
    }

    @After
    fun tearDown() = DralatoApplication.clearServices()

    private fun message(id: String, text: String, ts: Long, seq: Int, direction: MessageDirection = MessageDirection.RECEIVED, type: String? = null) =
        MessageEntity(
            messageId = id, contactPublicKey = alice.publicKey, direction = direction, content = text,
            plaintextContent = text, timestamp = ts, sequenceNumber = seq, status = MessageStatus.SENT, messageType = type,
        )

    /** Runs the main looper, where the view model's and Room's coroutines resume, until the condition holds. */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met within 5 s" }
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            Thread.sleep(10)
        }
    }

    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    private fun openChat() = compose.setContent { ConversationScreen(alice, viewModel, "small", false, false, {}, {}) }

    @Test
    fun messagesTabListsNewestFirstAndASearchHitOpensTheChatAtThatMessage() {
        // The rows arrive while the tab is shown, as they do when the app runs.
        compose.setContent { MessagesScreen(viewModel, false, "small", { _, _ -> }, {}, false, false) }
        compose.waitForIdle()
        runBlocking {
            repository.saveMessage(message("m1", "hello from alice", 2_000L, 1))
            repository.saveMessage(message("m2", "see you", 3_000L, 2))
            repository.saveContact(ContactEntity("KEY_BOB", "Bob", "sig", 500L, 500L))
            repository.saveGroupChat(GroupEntity("GROUP", "Hikers", "priv", 5_000L, creatorPublicKey = alice.publicKey))
        }
        waitFor { compose.onAllNodesWithText("Bob").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(top("Hikers") < top("Alice"))
        assertTrue(top("Alice") < top("Bob"))

        compose.onNode(hasSetTextAction()).performTextInput("alice")
        waitFor { compose.onAllNodesWithText("Showing 1 of 1 results").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("hello from alice").performClick()
        waitFor {
            viewModel.selectedContact.value?.publicKey == alice.publicKey && viewModel.targetMessageId.value == "m1"
        }
    }

    @Test
    fun sendingStoresAPendingMessageAndQueuesItAndTheBurnToggleMarksItBM() {
        openChat()
        compose.onNode(hasSetTextAction()).performTextInput("hi there")
        compose.onNodeWithContentDescription("Send").performClick()
        waitFor { runBlocking { repository.getAllMessagesSync().size == 1 && repository.getTotalQueuedCountOnce() == 1 } }
        val sent = runBlocking { repository.getAllMessagesSync() }.single()
        assertEquals(MessageStatus.PENDING, sent.status)
        assertEquals("hi there", sent.plaintextContent)

        compose.onNodeWithContentDescription("Enable burn message").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("secret")
        compose.onNodeWithContentDescription("Send").performClick()
        waitFor { runBlocking { repository.getAllMessagesSync().any { it.plaintextContent == "secret" } } }
        assertEquals("BM", runBlocking { repository.getAllMessagesSync() }.single { it.plaintextContent == "secret" }.messageType)
    }

    @Test
    fun theCounterShowsAbove80PercentAndSendingStopsAbove500Characters() {
        openChat()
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
    fun copyPutsTheTextOnTheClipboard() {
        compose.setContent {
            MessageBubble(message("c1", "copy me", 1_000L, 1), "small", 2_000L, null, null, null, null, false, "Alice", emptyMap(), null)
        }
        compose.onNodeWithText("copy me").performTouchInput { longClick() }
        compose.onNodeWithText("Copy").performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("copy me", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun deleteRemovesTheMessage() {
        runBlocking { repository.saveMessage(message("d1", "delete me", 1_000L, 1)) }
        openChat()
        waitFor { compose.onAllNodesWithText("delete me").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("delete me").performTouchInput { longClick() }
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Delete message?").assertExists()
        compose.onNodeWithText("Delete").performClick()
        waitFor { runBlocking { repository.getMessage("d1") == null } }
    }

    @Test
    fun aReceivedBurnMessageIsRevealedOnceAndDeletedWhenClosed() {
        runBlocking { repository.saveMessage(message("b1", "self destruct", 1_000L, 1, type = "BM")) }
        openChat()
        waitFor { compose.onAllNodesWithText("Tap to read").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("self destruct").assertDoesNotExist()
        compose.onNodeWithText("Tap to read").performClick()
        compose.onNodeWithText("Read").performClick()
        compose.onNodeWithText("self destruct").assertExists()
        compose.onNodeWithText("Close").performClick()
        waitFor { runBlocking { repository.getMessage("b1") == null } }
    }

    @Test
    fun contactsTabListsContactsAndGroupsAndTheMuteButtonFlipsMuted() {
        runBlocking { repository.saveGroupChat(GroupEntity("GROUP", "Hikers", "priv", 5_000L, creatorPublicKey = alice.publicKey)) }
        compose.setContent { ContactsScreen(viewModel, false, {}, {}, {}, false) }
        waitFor { compose.onAllNodesWithText("Hikers").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Alice").assertExists()
        compose.onNodeWithContentDescription("Mute contact").performClick()
        waitFor { runBlocking { repository.getContact(alice.publicKey)!!.muted } }
    }

    @Test
    fun theVerificationCodeIsShownConfirmHandsTheDeviceOnAndCancelResetsPairing() {
        val peer = ReflectionHelpers.callConstructor(PeerHandle::class.java, ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, 7))
        val device = NearbyDevice(peer, "bob-1", "Bob", "sig", "KEY_BOB", 1.0, 0L)
        var closed = false
        compose.setContent { AddContactScreen(viewModel) { closed = true } }
        compose.runOnIdle { viewModel._pairingState.value = PairingState.VerificationRequired(device, "1234") }
        compose.onNodeWithText("1234").assertExists()
        compose.onNodeWithText("Cancel").performClick()
        compose.runOnIdle { assertEquals(PairingState.Idle, viewModel.pairingState.value) }

        compose.runOnIdle { viewModel._pairingState.value = PairingState.VerificationRequired(device, "1234") }
        compose.onNodeWithText("Confirm").performClick()
        // No exchange is pending with this device, so the radio layer answers Failed: the confirm reached it.
        waitFor { viewModel.pairingState.value is PairingState.Failed }
        assertTrue(closed)
    }

    @Test
    fun theProfileSavesNicknameAndNotesPersistsSwitchesAndRemovesTheContact() {
        var closed = false
        compose.setContent { ContactProfileScreen(alice, viewModel, { closed = true }, {}, false, false) }
        compose.onNode(hasText("Nickname") and hasSetTextAction()).performTextInput("Ali")
        compose.onNode(hasText("Notes") and hasSetTextAction()).performTextInput("met at the lake")
        compose.onNodeWithText("Save").performClick()
        val toggles = compose.onAllNodes(isToggleable())
        toggles[0].performScrollTo().performClick()
        toggles[1].performScrollTo().performClick()
        waitFor {
            runBlocking { repository.getContact(alice.publicKey) }!!.let {
                it.nickname == "Ali" && it.notes == "met at the lake" && it.muted && it.isICE
            }
        }

        compose.onNodeWithText("Remove contact").performScrollTo().performClick()
        compose.onNodeWithText("Remove").performClick()
        waitFor { runBlocking { repository.getContact(alice.publicKey) == null } }
        assertTrue(closed)
    }
}
