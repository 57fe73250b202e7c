/*
 * Zero-argument callback that awards THE_TRUE_VOID through viewModel.achievementManager;
 * MessageBubble receives it along with the delete and burn-read callbacks.
 */
package com.dralato.app.ui

import com.dralato.app.util.AchievementId
import kotlin.jvm.internal.Lambda

internal class ConversationScreenVoidAchievement(
    private val viewModel: DralatoViewModel
) : Lambda<Unit>(0), () -> Unit {

    override fun invoke() {
        viewModel.achievementManager.award(AchievementId.THE_TRUE_VOID)
    }
}
