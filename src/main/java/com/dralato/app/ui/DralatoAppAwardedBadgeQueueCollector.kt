/*
 * Appends each AchievementId emitted by the collected flow to the end of the snapshot list, in
 * arrival order.
 */
package com.dralato.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dralato.app.util.AchievementId
import kotlinx.coroutines.flow.FlowCollector

internal class DralatoAppAwardedBadgeQueueCollector(
    private val badgeQueue: SnapshotStateList<AchievementId>,
) : FlowCollector<AchievementId> {
    override suspend fun emit(value: AchievementId) {
        // Duplicates are kept; nothing is removed here.
        badgeQueue.add(value)
    }

}
