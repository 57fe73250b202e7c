/*
 * Renders one message bubble of a lazy list by index. It reads the current time, target message id
 * and achievement map from State, so the row recomposes when they change. Each composition builds
 * new delete, burn-read and achievement callbacks from viewModel.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.dralato.app.database.ContactEntity
import com.dralato.app.database.MessageEntity
import com.dralato.app.util.AchievementId
import com.dralato.app.util.AchievementState
import kotlin.jvm.internal.Lambda

class ConversationScreenItemsIndexedItem(
    private val items: List<MessageEntity>,
    private val fontSize: String,
    private val isAppLocked: Boolean,
    private val contact: ContactEntity,
    private val messages: State<List<MessageEntity>>,
    private val currentTime: State<Long>,
    private val targetMessageId: State<String?>,
    private val viewModel: DralatoViewModel,
    private val achievementState: State<Map<AchievementId, AchievementState>>
) : Lambda<Unit>(4) {

    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val currentMessage = items[index]
        // The following message comes from messages.value, not items, and the last index has none:
        // with a size of 3, index 2 gives null.
        val nextMessage = if (index + 1 < messages.value.size) {
            messages.value[index + 1]
        } else null
        // The sender label uses the contact's nickname and falls back to contact.name when the
        // nickname is null.
        MessageBubble(
            currentMessage,
            fontSize,
            currentTime.value,
            targetMessageId.value,
            ConversationScreenDeleteMessage(viewModel),
            ConversationScreenBurnMessageRead(viewModel),
            ConversationScreenVoidAchievement(viewModel),
            isAppLocked,
            contact.nickname ?: contact.name,
            achievementState.value,
            nextMessage
        )
    }
}
