/*
 * Builds a click handler that keeps its tap count and window start in caller-owned Compose state,
 * so both persist between calls.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import com.dralato.app.util.AchievementId

internal fun DeveloperModeTapClick(
    viewModel: DralatoViewModel,
    versionTapCount: MutableIntState,
    versionFirstTapTime: MutableLongState
): () -> Unit = {
    // Ten taps within three seconds of the first one award the developer mode achievement.
    val now = System.currentTimeMillis()
    if (versionTapCount.intValue == 0 || now - versionFirstTapTime.longValue > 3000) {
        versionTapCount.intValue = 1
        versionFirstTapTime.longValue = now
    } else {
        versionTapCount.intValue++
        if (versionTapCount.intValue >= 10) {
            viewModel.achievementManager.award(AchievementId.DEVELOPER_MODE)
            // Resetting to zero makes the next tap open a fresh window instead of awarding again.
            versionTapCount.intValue = 0
        }
    }
}
