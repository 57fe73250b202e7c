/*
 * Exposes chat state to the UI: contacts and groups come from the repository, group and message
 * selection live in private mutable flows published read-only, and sends are handed to the outbox
 * service. Search asks the repository for matching direct and group messages, pairs each with the
 * contact or group currently loaded, and merges them newest first.
 */
package com.dralato.app.ui

import android.content.Context
import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dralato.app.database.AnnouncementEntity
import com.dralato.app.database.DralatoRepository
import com.dralato.app.database.ContactEntity
import com.dralato.app.database.GroupEntity
import com.dralato.app.database.GroupMessageEntity
import com.dralato.app.database.MessageEntity
import com.dralato.app.messaging.MessagePriority
import com.dralato.app.messaging.OutboxBatchingService
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class DralatoViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val repository: DralatoRepository,
    private val identityManager: IdentityManager,
    private val protocolManager: ProtocolManager,
    private val outboxService: OutboxBatchingService,
    private val mapManager: MapManager,
    private val treasureManager: TreasureManager,
    private val offlineAssetManager: OfflineAssetManager,
    private val syncManager: SyncManager,
    private val gatewayManager: GatewayManager,
    private val beaconManager: BeaconManager,
    private val ghostManager: GhostManager,

) : ViewModel() {

    /**
     * Exposed as the repository returns it, without stateIn; searchMessages reads only its first
     * emission.
     */
    val contacts = repository.getContactsFlow()

    // Holds null until the group list has been loaded
    val groupChats: StateFlow<List<GroupEntity>?> = repository.getGroupsFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val _selectedGroup = MutableStateFlow<GroupEntity?>(null)
    val selectedGroup = _selectedGroup.asStateFlow()

    private val _targetMessageId = MutableStateFlow<String?>(null)
    val targetMessageId = _targetMessageId.asStateFlow()

    private val _pendingContactId = MutableStateFlow<String?>(null)
    val pendingContactId = _pendingContactId.asStateFlow()

    private var filteredDayCount: Int? = null
    private var filteredVia1Only = false
    private var filteredVia2Only = false
    private var filteredUnreadOnly = false


    /**
     * Returns contacts sorted so unread contacts with messages appear first (most recent),
     * then all remaining contacts alphabetically.
     */
    private fun List<ContactEntity>.withPrioritySorting(): List<ContactEntity> {
        // The two filters are exact complements, so every contact lands in one list. A contact
        // with unreadCount 3 but no lastMessageTime goes to the alphabetical part, keyed on
        // customName or else nickname.
        val unread = filter { it.unreadCount > 0 && it.lastMessageTime != null }
            .sortedByDescending { it.lastMessageTime }
        val rest = filter { it.unreadCount == 0 || it.lastMessageTime == null }
            .sortedBy { it.customName ?: it.nickname }
        return unread + rest
    }

    private val _announcements = MutableStateFlow<List<AnnouncementEntity>>(emptyList())
    val announcements: StateFlow<List<AnnouncementEntity>> = _announcements.asStateFlow()

    // --- Search & Filter ---

    sealed class SearchResult {
        abstract val timestamp: Long
        abstract val id: String
        // Each result copies timestamp and id from its message, so direct and group hits can be
        // sorted together.
        data class ContactMessage(val message: MessageEntity, val contact: ContactEntity, override val timestamp: Long, override val id: String) : SearchResult()
        data class GroupMessage(val message: GroupMessageEntity, val group: GroupEntity, override val timestamp: Long, override val id: String) : SearchResult()
    }

    suspend fun searchMessages(query: String): List<SearchResult> {
        // Blank or whitespace-only queries return at once without querying the repository.
        if (query.isBlank()) return emptyList()
        val results = mutableListOf<SearchResult>()

        val msgs = repository.searchMessages(query)
        val allContacts = contacts.first()
        msgs.forEach { msg ->
            allContacts.find { it.publicKey == msg.contactPublicKey }?.let { contact ->
                results.add(SearchResult.ContactMessage(msg, contact, msg.timestamp, msg.messageId))
            }
        }

        val groupMsgs = repository.searchGroupMessages(query)
        // first() on this StateFlow returns the current value at once, so before groups load it is
        // null and every group hit is dropped.
        val allGroups = groupChats.first() ?: emptyList()
        groupMsgs.forEach { msg ->
            allGroups.find { it.groupPublicKey == msg.groupPublicKey }?.let { group ->
                results.add(SearchResult.GroupMessage(msg, group, msg.timestamp, msg.messageId))
            }
        }

        // The sort is stable, so for equal timestamps direct-message results stay ahead of group
        // results.
        return results.sortedByDescending { it.timestamp }
    }

    /**
     * Both flows are set on every call, so omitting messageId clears any target left from an
     * earlier selection.
     */
    fun selectGroup(group: GroupEntity?, messageId: String? = null) {
        _selectedGroup.value = group
        _targetMessageId.value = messageId
    }

    fun sendAllNow() {
        // Runs in viewModelScope, so the batch is cancelled if the ViewModel is cleared, and
        // callers get no result or error back.
        viewModelScope.launch {
            outboxService.processBatch()
        }
    }

    /**
     * Suspends until the message is queued at NORMAL priority with the "GAME" tag; sending happens
     * later through the outbox.
     */
    suspend fun sendGameMessage(recipientKey: String, payload: String) {
        outboxService.queueMessage(
            recipientKey,
            payload,
            MessagePriority.NORMAL,
            null,
            "GAME"
        )
    }

}
