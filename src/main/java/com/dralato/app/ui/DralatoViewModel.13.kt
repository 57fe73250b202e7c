/*
 * Holds injected managers for BLE-only mode, mesh delivery, beacon mode and achievements, and
 * passes contact and group setting changes to the repository. Most updates are fire-and-forget
 * coroutines on a private background scope, so callers return at once. Group renaming instead
 * suspends, checks the name first, and refreshes the selected-group state when that group is the
 * one renamed. Search results are a sealed type with contact and group variants that share an id
 * and a timestamp.
 */
package com.dralato.app.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import com.dralato.app.database.DralatoRepository
import com.dralato.app.database.ContactEntity
import com.dralato.app.database.GroupEntity
import com.dralato.app.database.GroupMessageEntity
import com.dralato.app.database.MessageEntity
import com.dralato.app.util.AchievementId
import com.dralato.app.util.AchievementManager
import com.dralato.app.util.DebugLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * ViewModel for Dralato Secure Messenger
 */
class DralatoViewModel(
    private val repository: DralatoRepository,
    private val context: Context
) : ViewModel(), KoinComponent {

    // BLE-only mode manager
    val bleOnlyModeManager: BleOnlyModeManager by inject()

    // Mesh delivery observer
    val meshDeliveryObserver: MeshDeliveryObserver by inject()
    // BEACON mode manager
    val beaconModeManager: BeaconModeManager by inject()

    // Achievement manager
    val achievementManager: AchievementManager by inject()

    /**
     * SupervisorJob keeps one failed update from cancelling the other launched updates, and
     * Dispatchers.Default runs repository calls off the main thread.
     */
    private val viewModelScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // ── Navigation State ──
    private val _selectedGroup = MutableStateFlow<GroupEntity?>(null)



    // ── Contact Updates ──

    fun updateContactIsICE(publicKey: String, isICE: Boolean) {
        viewModelScope.launch {
            repository.updateContactIsICE(publicKey, isICE)
        }
    }

    fun updateContactMuted(publicKey: String, muted: Boolean) {
        // The mute is written before the counts are read, so the contact just muted is already
        // counted.
        viewModelScope.launch {
            repository.updateContactMuted(publicKey, muted)
            // Check Quiet Time counts after mute updated
            if (muted) {
                val contactCount = repository.getContactCount()
                val mutedCount = repository.getMutedContactCount()
                // Both counts must be at least 5: 6 contacts with 5 muted earns Quiet Time, but 6
                // contacts with 4 muted does not.
                if (contactCount >= 5 && mutedCount >= 5) {
                    achievementManager.award(AchievementId.QUIET_TIME)
                }
            }
        }
    }

    fun updateContactNickname(publicKey: String, nickname: String?) {
        viewModelScope.launch {
            repository.updateContactNickname(publicKey, nickname)
        }
    }

    fun updateContactNotes(publicKey: String, notes: String?) {
        viewModelScope.launch {
            repository.updateContactNotes(publicKey, notes)
        }
    }

    fun updateGroupHeartbeatEnabled(groupPublicKey: String, enabled: Boolean) {
        viewModelScope.launch {
            repository.updateGroupHeartbeatEnabled(groupPublicKey, enabled)
        }
    }

    fun updateGroupMuted(groupPublicKey: String, muted: Boolean) {
        viewModelScope.launch {
            repository.updateGroupMuted(groupPublicKey, muted)
        }
    }

    // ── Group Updates ──

    suspend fun updateGroupName(groupPublicKey: String, name: String) {
        // A blank name, or one over 30 characters, is logged and dropped before any repository
        // call. A 30-character name passes and a 31-character name does not.
        if (name.isBlank() || name.length > 30) {
            DebugLogger.e("GroupChat", "Invalid group name")
            return
        }
        // If no group has this key, the method returns without logging.
        val group = repository.getGroupChat(groupPublicKey) ?: return
        val updatedGroup = group.copy(name = name)
        repository.updateGroupChat(updatedGroup)

        DebugLogger.d("GroupChat", "Updated group name to: $name")

        // Only the renamed group's selection is replaced, so a different selected group stays as
        // it was.
        if (_selectedGroup.value?.groupPublicKey == groupPublicKey) {
            _selectedGroup.value = updatedGroup
        }
    }

    // ── Search ──
    sealed class SearchResult {
        /**
         * Both variants carry an id and a timestamp, so callers can handle contact and group hits
         * the same way.
         */
        abstract val messageId: String
        abstract val timestamp: Long

        data class ContactMessage(
            val message: MessageEntity,
            val contact: ContactEntity,
            override val timestamp: Long,
            override val messageId: String
        ) : SearchResult()

        data class GroupMessage(
            val message: GroupMessageEntity,
            val group: GroupEntity,
            override val timestamp: Long,
            override val messageId: String
        ) : SearchResult()
    }

}
