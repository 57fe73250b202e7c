package com.dralato.app.notifications

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.dralato.app.DralatoApplication
import com.dralato.app.MainActivity
import com.dralato.app.R
import com.dralato.app.database.ContactEntity
import com.dralato.app.database.GroupEntity
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.UserPreferences

/**
 * Posts one notification per contact or group for incoming messages. The calls carry no message
 * text, only counts. Notifications are keyed by the contact or group key, so any instance can
 * clear what another posted.
 */
class MessageNotificationManager(private val context: Context) {

    companion object {
        /** Extras of the tap intent: the conversation MainActivity opens. */
        const val EXTRA_CONTACT_PUBLIC_KEY = "com.dralato.app.EXTRA_CONTACT_PUBLIC_KEY"
        const val EXTRA_GROUP_PUBLIC_KEY = "com.dralato.app.EXTRA_GROUP_PUBLIC_KEY"

        private const val TAG_CONTACT = "dralato_contact_message"
        private const val TAG_GROUP = "dralato_group_message"
        private const val NEUTRAL_TITLE = "New message"
    }

    /** Returns true while the conversation with that key is on screen. */
    var conversationOpenChecker: ((String) -> Boolean)? = null

    private val notificationManager = NotificationManagerCompat.from(context)

    fun showMessageNotification(contact: ContactEntity, newCount: Int, totalUnread: Int, hasBurnMessage: Boolean = false) {
        val title = if (UserPreferences(context).isHideSenderInNotificationsEnabled) NEUTRAL_TITLE else contact.nickname ?: contact.name
        post(TAG_CONTACT, contact.publicKey, EXTRA_CONTACT_PUBLIC_KEY, contact.muted, title, newCount, totalUnread, hasBurnMessage)
    }

    fun showGroupMessageNotification(group: GroupEntity, sender: ContactEntity?, newCount: Int, totalUnread: Int, hasBurnMessage: Boolean) {
        val title = if (UserPreferences(context).isHideSenderInNotificationsEnabled) {
            NEUTRAL_TITLE
        } else {
            val senderName = sender?.let { it.nickname ?: it.name }
            if (senderName != null) "${group.groupName}: $senderName" else group.groupName
        }
        post(TAG_GROUP, group.groupPublicKey, EXTRA_GROUP_PUBLIC_KEY, group.muted, title, newCount, totalUnread, hasBurnMessage)
    }

    fun clearNotification(contactPublicKey: String) {
        notificationManager.cancel(TAG_CONTACT, contactPublicKey.hashCode())
    }

    fun clearGroupNotification(groupPublicKey: String) {
        notificationManager.cancel(TAG_GROUP, groupPublicKey.hashCode())
    }

    private fun post(
        tag: String,
        key: String,
        extraName: String,
        muted: Boolean,
        title: String,
        newCount: Int,
        totalUnread: Int,
        hasBurnMessage: Boolean
    ) {
        if (conversationOpenChecker?.invoke(key) == true) {
            DebugLogger.d("MessageNotification", "Conversation open - no notification")
            return
        }
        // While a duress PIN is configured, message notifications do not appear
        if (UserPreferences(context).isDuressEnabled()) return

        val text = when {
            hasBurnMessage -> "Burn message received"
            newCount == 1 -> "1 new message"
            else -> "$newCount new messages"
        }
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(extraName, key)
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            key.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val channelId = if (muted) DralatoApplication.CHANNEL_ID_MESSAGES_MUTED else DralatoApplication.CHANNEL_ID_MESSAGES
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(text)
            .setNumber(totalUnread)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .build()
        notificationManager.notify(tag, key.hashCode(), notification)
    }
}
