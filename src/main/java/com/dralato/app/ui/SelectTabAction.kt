package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.util.StatKey

class SelectTabAction(
    private val viewModel: DralatoViewModel,
    private val index: Int,
    private val showGroupChat: MutableState<Boolean>,
    private val showGroupManagement: MutableState<Boolean>,
    private val selectedTab: MutableState<Int>,
    private val settingsCurrentPage: MutableState<SettingsPage>,
) : () -> Unit {
    override fun invoke() {
        // Clear any open chat when switching tabs
        viewModel.closeConversation()
        showGroupChat.value = false
        showGroupManagement.value = false
        viewModel.selectGroup(null)
        // Tapping Settings again while on it resets to the main settings page instead of
        // reselecting the tab.
        if (index == 4 && selectedTab.value == 4) {
            // Already on Settings tab - return to main settings page
            settingsCurrentPage.value = SettingsPage.MAIN
        } else {
            selectedTab.value = index
        }
        // Mark tab as visited (bitmask: Chat=0, Peers=1, Send=2, Games=3, Settings=4)
        viewModel.statsManager.set(StatKey.NAV_TABS_VISITED_MASK, viewModel.statsManager.get(StatKey.NAV_TABS_VISITED_MASK) or (1L shl index))

    }
}
