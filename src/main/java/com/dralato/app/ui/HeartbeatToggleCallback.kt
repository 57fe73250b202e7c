/*
 * Callback for the heartbeat switch: it sets the local state first so the switch shows the new
 * value at once, then passes that value to the view model.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.database.GroupEntity

class HeartbeatToggleCallback(
    private val viewModel: DralatoViewModel,
    private val group: GroupEntity,
    private val heartbeatEnabled: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        heartbeatEnabled.value = enabled
        viewModel.updateGroupHeartbeatEnabled(group.groupPublicKey, enabled)
    }
}
