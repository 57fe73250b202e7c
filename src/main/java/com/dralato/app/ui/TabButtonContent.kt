/*
 * Draws the icon for one tab, chosen by its index, and uses the tab title as the content
 * description. Only tabs 3 and 4 can carry a badge dot. Settings gets one when there are active
 * violations, and Games gets one when an action is pending.
 */
package com.dralato.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Message
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

class TabButtonContent(
    private val index: Int,
    private val hasGamesPendingAction: Boolean,
    private val title: String,
    private val hasActiveViolations: State<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // For example, index 4 with active violations shows a badge. Index 3 with active
        // violations but no pending game action shows none.
        val showBadge = (index == 4 && hasActiveViolations.value) || (index == 3 && hasGamesPendingAction)
        if (showBadge) {
            BadgedBox(badge = { Badge() }) {
                // Only indices 3 and 4 reach this branch, so a two-way choice covers them.
                Icon(
                    if (index == 3) Icons.Filled.SportsEsports else Icons.Default.Settings,
                    contentDescription = title
                )
            }
        } else {
            Icon(
                when (index) {
                    0 -> Icons.Default.Message
                    1 -> Icons.Default.People
                    2 -> Icons.Default.Send
                    3 -> Icons.Filled.SportsEsports
                    else -> Icons.Default.Settings
                },
                contentDescription = title
            )
        }
    }

}
