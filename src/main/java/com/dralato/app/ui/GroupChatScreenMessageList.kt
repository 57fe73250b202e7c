package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.ComposableLambdaKt
import com.dralato.app.database.GroupMessageEntity
import kotlin.jvm.internal.Lambda

/**
 * Fills the lazy list with one group message bubble per filtered message, in the order of the
 * list.
 */
internal class GroupChatScreenMessageList(
    private val filteredMessages: List<GroupMessageEntity>,
    private val viewModel: DralatoViewModel,
    private val onNavigateToContacts: () -> Unit,
    private val fontSize: String,
    private val isAppLocked: Boolean,
    private val targetMessageIdDelegate: State<String?>,
    private val currentTimeDelegate: State<Long>,
) : Lambda<Unit>(1), (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        val filteredMessages = filteredMessages
        val stable = viewModel
        val onNavigateToContacts = onNavigateToContacts
        val fontSize = fontSize
        val isAppLocked = isAppLocked
        val targetMessageIdDelegate = targetMessageIdDelegate
        val currentTimeDelegate = currentTimeDelegate
        // No key function is given, so items are identified by position; an insert near the top
        // can move remembered bubble state onto a different message.
        lazyColumn.items(
            filteredMessages.size,
            null,
            { index: Int ->
                filteredMessages[index]
                // The content type is always null, so every row shares a single type for reuse.
                null
            },
            ComposableLambdaKt.composableLambdaInstance(
                -1091073711,
                true,
            ) { lazyItemScope: LazyItemScope, i: Int, composer: Composer, i1: Int ->
                var i2 =
                    if ((i1 and 14) == 0) {
                        // When the caller gave no flag for the scope, this checks whether it
                        // changed; 4 means changed and 2 means unchanged.
                        i1 or (if (composer.changed(lazyItemScope)) 4 else 2)
                    } else {
                        i1
                    }
                if ((i1 and 112) == 0) {
                    i2 = i2 or (if (composer.changed(i)) 32 else 16)
                }
                // The row is skipped only when both the scope and the index are unchanged and the
                // composer allows skipping.
                if ((i2 and 731) == 146 && composer.getSkipping()) {
                    composer.skipToGroupEnd()
                    return@composableLambdaInstance
                }
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(
                        -1091073711,
                        i2,
                        -1,
                        "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:179)",
                    )
                }
                // The index comes from the list, so it is always below the list size.
                val currentMessage = filteredMessages[i]
                // The following message lets the bubble decide how to group with it
                val nextMessage = if (i + 1 < filteredMessages.size) {
                    // The last message has no next message and is passed null.
                    filteredMessages[i + 1]
                } else {
                    null
                }
                GroupMessageBubble(
                    currentMessage,
                    stable.getMyPublicKey(),
                    onNavigateToContacts,
                    stable,
                    GroupChatScreenLambda0(targetMessageIdDelegate),
                    GroupChatScreenLambda8(currentTimeDelegate),
                    fontSize,
                    { messageId: String -> stable.deleteGroupMessage(messageId) },
                    isAppLocked,
                    nextMessage,
                    composer,
                    DralatoViewModel.`$stable` shl 9,
                    0,
                )
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd()
                }
            },
        )
    }
}
