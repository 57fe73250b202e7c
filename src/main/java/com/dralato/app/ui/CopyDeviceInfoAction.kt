/*
 * Copies the device info text that DebugLogger builds for the given public key to the system
 * clipboard. It then raises the shared copied flag and awards an achievement through the view
 * model, and as a () -> Unit it can serve directly as a click handler.
 */
package com.dralato.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState

class CopyDeviceInfoAction(
    private val context: Context,
    private val myPublicKey: String,
    private val viewModel: com.dralato.app.ui.DralatoViewModel,
    private val showCopiedMessage: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val clipboard =
            context.getSystemService(
                Context.CLIPBOARD_SERVICE
            ) as
                android.content.ClipboardManager
        val deviceInfo =
            com.dralato.app.util.DebugLogger
                .getDeviceInfo(context, myPublicKey)
        val clip =
            android.content.ClipData.newPlainText(
                "Device Info",
                deviceInfo
            )
        clipboard.setPrimaryClip(clip)
        // Set only after the clip is stored; hideCopiedMessageAfterDelay can clear it two seconds
        // later.
        showCopiedMessage.value = true
        viewModel.achievementManager.award(
            com.dralato.app.util.AchievementId.COPY_THAT
        )
    }
}
