/*
 * Draws the bottom navigation bar in one of two forms, chosen by the relay hub flag: a row with an
 * info button, a pulsing status label and a settings button, or one navigation item per tab. Click
 * handling goes to action objects that are built on each composition from the state holders passed
 * in. The bar itself only reads that state and toggles the active page flag.
 */
package com.dralato.app.ui

import androidx.compose.animation.animateColor
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * hasGamesPendingAction is a plain Boolean captured at construction, so a new value needs a new
 * instance, while hasActiveViolations is a State and is passed on to the tab icons.
 */
internal class RelayHubNavBarContent(
    private val tabs: List<String>,
    private val isRelayHubMode: MutableState<Boolean>,
    private val showRelayHubActivePage: MutableState<Boolean>,
    private val viewModel: DralatoViewModel,
    private val selectedTab: MutableState<Int>,
    private val scrollToSetting: MutableState<String?>,
    private val showGroupChat: MutableState<Boolean>,
    private val showGroupManagement: MutableState<Boolean>,
    private val settingsCurrentPage: MutableState<SettingsPage>,
    private val hasGamesPendingAction: Boolean,
    private val hasActiveViolations: State<Boolean>
) {
    /**
     * The caller's RowScope is passed in because NavigationBarItem is a RowScope extension; in
     * relay hub mode that scope is unused and a separate Row is laid out instead.
     */
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Because the flag is read during composition, any change to isRelayHubMode recomposes the
        // bar and swaps between the two layouts.
        if (isRelayHubMode.value) {
            // The row is full width and 80 dp tall, and SpaceBetween pushes the two 48 dp buttons
            // to the edges with the label centred between them.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .height(80.dp)
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Flips the active page flag, so one tap opens it and a second tap closes it
                // again.
                IconButton(
                    onClick = { showRelayHubActivePage.value = !showRelayHubActivePage.value },
                    modifier = Modifier.size(48.dp)
                ) {
                    Icon(imageVector = Icons.Default.Info, contentDescription = null)
                }

                // The transition is remembered across recompositions and repeats forever.
                val infinite = rememberInfiniteTransition(label = "color")
                // With Reverse mode the color fades from onSurface to red over 1000 ms and back
                // over another 1000 ms, giving a 2 second pulse.
                val activeColor = infinite.animateColor(
                    initialValue = MaterialTheme.colorScheme.onSurface,
                    targetValue = Color.Red,
                    animationSpec = infiniteRepeatable(
                        animation = tween(durationMillis = 1000, easing = LinearEasing),
                        repeatMode = RepeatMode.Reverse
                    ),
                    label = "color"
                )
                // The label and the settings button get different action classes built from the
                // same four state holders, so tapping either one runs its own logic.
                Text(
                    text = "Relay Hub Active",
                    modifier = Modifier.clickable(
                        onClick = CloseRelayHubAction(viewModel, showRelayHubActivePage, selectedTab, scrollToSetting)
                    ),
                    color = readActiveColor(activeColor),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )

                IconButton(
                    onClick = CloseRelayHubAlternateAction(viewModel, showRelayHubActivePage, selectedTab, scrollToSetting),
                    modifier = Modifier.size(48.dp)
                ) {
                    Icon(imageVector = Icons.Default.Settings, contentDescription = null)
                }
            }
        } else {
            // Adds one item per tab label; an item is selected when its index equals selectedTab,
            // and its SelectTabAction is bound to that index. The icon and label lambdas build
            // content objects and invoke them at once.
            tabs.forEachIndexed { index, label ->
                rowScope.NavigationBarItem(
                    selected = selectedTab.value == index,
                    onClick = SelectTabAction(
                        viewModel,
                        index,
                        showGroupChat,
                        showGroupManagement,
                        selectedTab,
                        settingsCurrentPage
                    ),
                    icon = { TabButtonContent(index, hasGamesPendingAction, label, hasActiveViolations)() },
                    label = { TabTitleContent(label)() }
                )
            }
        }
    }

    /**
     * Reads the animated value during composition, so the Text recomposes on each animation frame
     * and picks up the new color.
     */
    private fun readActiveColor(activeColor: State<Color>): Color {
        return activeColor.value
    }
}
