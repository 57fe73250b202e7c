/*
 * Runs when an SOS is confirmed: it closes the confirm dialog, records the send, blocks further
 * SOS with a cooldown, then calls onSendSOS in the given scope and shows the sent dialog with the
 * returned count.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.util.UserPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SosConfirmAction(
    private val userPrefs: UserPreferences,
    private val coroutineScope: CoroutineScope,
    private val showSOSConfirmDialog: MutableState<Boolean>,
    private val canSendSOS: MutableState<Boolean>,
    private val sosCooldownSeconds: MutableState<Int>,
    private val onSendSOS: suspend () -> Int,
    private val sosSentCount: MutableState<Int>,
    private val showSOSSentDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSOSConfirmDialog.value = false
        userPrefs.recordLockedSOSSent()
        canSendSOS.value = false
        // 5 * 60 gives 300 seconds, set before launching so the block applies at once.
        sosCooldownSeconds.value = 5 * 60

        coroutineScope.launch {
            val count = onSendSOS()
            sosSentCount.value = count
            showSOSSentDialog.value = true
        }
    }
}
