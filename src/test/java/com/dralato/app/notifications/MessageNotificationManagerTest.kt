package com.dralato.app.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dralato.app.DralatoApplication
import com.dralato.app.database.ContactEntity
import com.dralato.app.database.GroupEntity
import com.dralato.app.util.UserPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MessageNotificationManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val alice = ContactEntity("alice-key", "Alice", "sig", 0L, 0L, nickname = "Ali")
    private val group = GroupEntity("group-key", "Hikers", "priv", 0L, creatorPublicKey = "alice-key")

    private fun posted(): List<Notification> =
        shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun oneNotificationPerConversationOnItsChannelAndClearedFromAnotherInstance() {
        val manager = MessageNotificationManager(context)
        manager.showMessageNotification(alice, 1, 3)
        manager.showMessageNotification(alice, 2, 4)
        manager.showGroupMessageNotification(group.copy(muted = true), alice, 1, 5, false)
        assertEquals(2, posted().size)
        val direct = posted().single { it.channelId == DralatoApplication.CHANNEL_ID_MESSAGES }
        assertEquals(Triple("Ali", "2 new messages", 4), Triple(direct.title(), direct.text(), direct.number))
        val fromGroup = posted().single { it.channelId == DralatoApplication.CHANNEL_ID_MESSAGES_MUTED }
        assertEquals("Hikers: Ali", fromGroup.title())
        val tap = shadowOf(direct.contentIntent).savedIntent
        assertEquals("alice-key", tap.getStringExtra(MessageNotificationManager.EXTRA_CONTACT_PUBLIC_KEY))

        val other = MessageNotificationManager(context)
        other.clearNotification("alice-key")
        other.clearGroupNotification("group-key")
        assertTrue(posted().isEmpty())
    }

    @Test
    fun openConversationHiddenSenderAndBurnMessages() {
        val manager = MessageNotificationManager(context)
        manager.conversationOpenChecker = { it == "alice-key" }
        manager.showMessageNotification(alice, 1, 1)
        assertTrue(posted().isEmpty())

        manager.conversationOpenChecker = null
        UserPreferences(context).isHideSenderInNotificationsEnabled = true
        manager.showMessageNotification(alice, 1, 1, hasBurnMessage = true)
        manager.showGroupMessageNotification(group, alice, 1, 2, false)
        val texts = posted().map { it.title() + " " + it.text() }
        assertFalse(texts.any { "Ali" in it || "Hikers" in it })
        assertTrue(texts.any { it.endsWith("Burn message received") })
    }
}
