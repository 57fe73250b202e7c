/*
 * Builds the stats update after a cleanup pass, adding three expiry counts to messagesExpired and
 * replacing totalRelayStorage.
 */
package com.dralato.app.relay

import kotlin.jvm.internal.Ref

internal class RelayServiceCleanupStatsUpdate(
    private val deletedCount: Int,
    private val expiredConversations: Ref.IntRef,
    private val expiredGroupMessages: Ref.IntRef,
    private val currentStorage: Long,
) : Function1<RelayStats, RelayStats> {
    override fun invoke(updateStats: RelayStats): RelayStats {
        // The IntRef elements are read when invoke runs, not when this object is built.
        val messagesExpired = updateStats.messagesExpired + deletedCount + expiredConversations.element + expiredGroupMessages.element
        return updateStats.copy(
            messagesExpired = messagesExpired,
            totalRelayStorage = currentStorage,
        )
    }
}
