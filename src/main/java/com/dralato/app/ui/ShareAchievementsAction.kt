/*
 * Builds a share URL from the current achievement map and hands it to the system share chooser as
 * plain text, closing the share dialog first.
 */
package com.dralato.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dralato.app.util.AchievementId
import com.dralato.app.util.AchievementShareCode
import com.dralato.app.util.AchievementState

// Helper action for sharing achievements
internal class ShareAchievementsAction(
    private val storedUsername: String,
    private val context: Context,
    private val showShareDialog: MutableState<Boolean>,
    private val includeUsername: MutableState<Boolean>,
    private val achievementState: State<Map<AchievementId, AchievementState>>
) : () -> Unit {
    override fun invoke() {
        showShareDialog.value = false
        // The stored username is embedded only when includeUsername is set; otherwise null is
        // passed to generateUrl.
        val userToShare = if (includeUsername.value) storedUsername else null
        val url = AchievementShareCode.generateUrl(achievementState.value, userToShare)
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, url)
            putExtra(Intent.EXTRA_SUBJECT, "My Dralato Achievements")
        }
        // Wrapping the intent in a chooser shows the app picker every time rather than a
        // remembered default app.
        context.startActivity(Intent.createChooser(shareIntent, null))
    }
}
