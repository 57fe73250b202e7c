package com.dralato.app.ui

import com.dralato.app.database.DralatoRepository
import com.dralato.app.database.ContactEntity
import com.dralato.app.database.GroupEntity
import com.dralato.app.network.PeerReputationManager
import com.dralato.app.notifications.MessageNotificationManager
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.StatKey
import com.dralato.app.util.StatsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class DralatoViewModel(
    private val repository: DralatoRepository,
    private val notificationManager: MessageNotificationManager,
    private val peerReputationManager: PeerReputationManager,
    private val statsManager: StatsManager
) {

    private val viewModelScope: CoroutineScope

    // Groups with a leave operation in progress, guarded by groupProcessingLock
    private val groupsBeingProcessed: MutableSet<String> = mutableSetOf()
    private val groupProcessingLock = Any()

    val isWiFiAwareActive: StateFlow<Boolean>
    val isRangingSupported: StateFlow<Boolean>
    val isQueueRunning: StateFlow<Boolean>
    val isOutboxFull: StateFlow<Boolean>

    // Exposure for UI to check for peer ban status
    suspend fun isPeerBanned(peerKey: String): Boolean {
        return peerReputationManager.isPeerBanned(peerKey)
    }

    fun onBurnMessageRead() {
        statsManager.increment(StatKey.BURN_MESSAGES_READ)
    }

    // Exposure for UI to check if a member has been removed by the creator
    suspend fun isGroupMemberRemovedByCreator(groupPublicKey: String, memberPublicKey: String): Boolean {
        return repository.isGroupMemberRemovedByCreator(groupPublicKey, memberPublicKey)
    }

    // Re-add a globally removed member if creator chooses to
    suspend fun reAddGroupMemberByCreator(groupPublicKey: String, memberPublicKey: String) {
        repository.reAddGroupMemberByCreator(groupPublicKey, memberPublicKey)

        // When re-adding by creator, increment the group's expected member count
        val group = repository.getGroupChat(groupPublicKey)
        // A group that is not found counts as zero, so the stored count becomes 1.
        val currentRaCount = group?.expectedMemberCount ?: 0
        // This reads the count and then writes it back, with no lock around the two steps. Two
        // re-adds at once can each read the same value.
        repository.updateGroupExpectedMemberCount(groupPublicKey, currentRaCount + 1)
        DebugLogger.d("GroupChat", "Re-added member by creator - added to RA field")
    }

    // Check if creator heartbeat is expired (>7 days since last creator message)
    // Returns true if the group is unknown
    // Returns false if I am the creator or heartbeat is disabled
    suspend fun isCreatorHeartbeatExpired(groupPublicKey: String): Boolean {
        val group = repository.getGroupChat(groupPublicKey) ?: return true

        // Only check if creator has heartbeat enabled
        if (!group.creatorHeartbeatEnabled) return false

        // If I am the creator, I'm always active
        if (group.isCreator()) return false

        // If never received a creator message, consider it expired
        if (group.lastCreatorMessageAt == 0L) return true

        // Check if >7 days (604,800,000 ms) since last creator message
        val sevenDaysMs = 7 * 24 * 60 * 60 * 1000L
        // If the device clock moves back behind the stored time, this goes negative and the
        // heartbeat counts as fresh.
        val timeSinceLastMessage = System.currentTimeMillis() - group.lastCreatorMessageAt

        // Strictly greater, so exactly seven days since the last message is not yet expired.
        return timeSinceLastMessage > sevenDaysMs
    }

    /**
     * Starts the leave in the background and returns at once. A second call for the same group
     * while the first is still running is dropped, not queued.
     */
    fun leaveGroup(groupPublicKey: String) {
        viewModelScope.launch {
            // Ignore duplicate requests for a group that is already being processed
            val shouldProcess = synchronized(groupProcessingLock) {
                if (groupsBeingProcessed.contains(groupPublicKey)) {
                    DebugLogger.w("GroupChat", "Group $groupPublicKey is already being processed - ignoring duplicate request")
                    false
                } else {
                    groupsBeingProcessed.add(groupPublicKey)
                    true
                }
            }

            if (!shouldProcess) return@launch

            // The finally block frees the group even if the leave throws or is cancelled. Without
            // it the group would stay claimed and every later leave of it would be ignored.
            try {
                leaveGroupInternal(groupPublicKey)
            } finally {
                // Always release the group when done
                synchronized(groupProcessingLock) {
                    groupsBeingProcessed.remove(groupPublicKey)
                }
            }
        }
    }

    // ===========================================================================================
    // Group Removal Notification (Cross-Screen UI Communication)
    // ===========================================================================================

    // Event bus for when user is removed from group via mesh
    private val _groupRemovalEvent = kotlinx.coroutines.flow.MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 1)

    private val _selectedContact = MutableStateFlow<ContactEntity?>(null)
    private val _targetMessageId = MutableStateFlow<String?>(null)
    private val _selectedGroup = MutableStateFlow<GroupEntity?>(null)

    // ===========================================================================================
    // Contact Management
    // ===========================================================================================

    // Open conversation with a specific contact
    suspend fun openConversation(contactPublicKey: String, targetMessageId: String?) {
        val contact = repository.getContact(contactPublicKey)
        // A contact that is not found still clears the selection to null. The messages are still
        // marked read and the notification still cleared.
        _selectedContact.value = contact
        _targetMessageId.value = targetMessageId
        repository.markMessagesAsRead(contactPublicKey)

        notificationManager.clearNotification(contactPublicKey)
    }

    // Open a group chat
    suspend fun openGroupConversation(groupPublicKey: String) {
        val group = repository.getGroupChat(groupPublicKey)
        // An unknown group leaves the current selection and notification untouched.
        if (group != null) {
            _selectedGroup.value = group
            // Groups never jump to a message, so a target left over from a contact chat is
            // cleared.
            _targetMessageId.value = null

            notificationManager.clearGroupNotification(groupPublicKey)
        }
    }

    // Notify UI when user is removed from a group via mesh
    fun notifyGroupRemoval(groupName: String) {
        // emit can suspend, so it runs in a coroutine. With no replay, a name emitted while no
        // collector is listening never reaches a later collector.
        viewModelScope.launch {
            _groupRemovalEvent.emit(groupName)
        }
    }

    // Mark all messages in a group as read
    suspend fun markGroupMessagesRead(groupPublicKey: String) {
        repository.markAllGroupMessagesAsRead(groupPublicKey)
        // Clear notification
        notificationManager.clearGroupNotification(groupPublicKey)
    }
}
