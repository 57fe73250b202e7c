/*
 * Counts the conversations whose last-message flow has emitted its first value, so a caller can
 * tell how much of the list has loaded. One child coroutine is launched in the given scope for
 * each contact and for each group. Each one suspends on first() and then adds one to the shared
 * counter.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableIntState
import com.dralato.app.database.ContactEntity
import com.dralato.app.database.GroupEntity
import com.dralato.app.database.GroupMessageEntity
import com.dralato.app.database.MessageEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Waits for the first last-message value of every conversation and counts
 * each conversation as loaded once that wait is over.
 */
class ContactListWithGroupsPreload(
    private val contacts: List<ContactEntity>,
    private val groups: List<GroupEntity>,
    private val contactLastMessages: Map<String, Flow<MessageEntity?>>,
    private val loadedCount: MutableIntState,
    private val groupLastMessages: Map<String, Flow<GroupMessageEntity?>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val contacts = contacts
        for (item in contacts) {
            scope.launch {
                // If no flow exists for the key, the safe call skips the wait and the item counts
                // as loaded at once. If the flow completes empty, first() throws and the count is
                // not raised.
                contactLastMessages[item.publicKey]?.first()
                loadedCount.intValue = loadedCount.intValue + 1
            }
        }
        val groups = groups
        for (item2 in groups) {
            scope.launch {
                groupLastMessages[item2.groupPublicKey]?.first()
                loadedCount.intValue = loadedCount.intValue + 1
            }
        }
    }
}
