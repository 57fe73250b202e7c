/*
 * Gathers fixed pieces of the peer violations UI as stored composable lambdas. Each value is built
 * once, when the object initializes, so the screen can pass the same instance straight into a
 * slot. The receiver type shows where each value fits: LazyItemScope values go into lazy list
 * items, RowScope values into Row-based content such as button content, and parameterless ones
 * into plain slots. All labels and the penalty rules are literal text.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Lambda compositions for PeerViolationsScreen.kt
 */
object PeerViolationsScreenLambdas {
    internal val lambda1: @Composable () -> Unit = {
    }

    /**
     * The "Clear All" description gives screen readers a label, because the icon shows no visible
     * text.
     */
    internal val clearAllViolationsIcon: @Composable () -> Unit = {
            Icon(
        Icons.Default.Delete,
        contentDescription = "Clear All",
        tint = MaterialTheme.colorScheme.onSurface
    )
        }
    internal val explanationCardItem: @Composable LazyItemScope.() -> Unit = {
                    ExplanationCard()
                }
    internal val lambda4: @Composable () -> Unit = {
                    }
    internal val noViolationsItem: @Composable LazyItemScope.() -> Unit = {
                    }
    internal val unbanPeerDialogTitle: @Composable RowScope.() -> Unit = {
                    Text("Unban Peer")
                }
    internal val clearViolationsDialogTitle: @Composable RowScope.() -> Unit = {
                    Text("Clear Violations")
                }
    internal val unbanPeerConfirmButtonLabel: @Composable RowScope.() -> Unit = {
                    Text("Unban Peer")
                }
    /**
     * Unlike the other labels here, this one has no RowScope receiver, so it fits slots that take
     * a plain composable.
     */
    internal val clearViolationsConfirmButtonLabel: @Composable () -> Unit = {
                    Text("Clear Violations")
                }
    internal val lambda10: @Composable () -> Unit = {
        }
    /**
     * The heading is the title, then an 8dp gap, then a divider running to the row's end. The top
     * padding separates it from the item above.
     */
    internal val violatingPeersSectionHeader: @Composable LazyItemScope.() -> Unit = {
                    Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(top = 8.dp)
            ) {
                Text(
                    text = "Violating Peers",
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.primary
                )
                Spacer(modifier = Modifier.width(8.dp))
                // weight(1f) is only available inside Row's scope. It gives the divider all the
                // width left after the text and spacer.
                HorizontalDivider(modifier = Modifier.weight(1f))
            }
        }
    /**
     * The thresholds and decay rates are hard-coded strings, so they must be edited here if the
     * penalty rules change. By the stated rate, a peer at 50 points drops to 20 after 300 minutes
     * (30 points at 1 per 10 minutes).
     */
    internal val penaltyExplanationText: @Composable () -> Unit = {
                        Text(
                text = "The reputation system automatically tracks misbehaving peers and applies graduated penalties:",
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "• 10 pts → Warned\n" +
                        "• 20 pts → Throttled (1 msg/min)\n" +
                        "• 50 pts → Temp Banned (1 hour)\n" +
                        "• 100 pts → Permanently Banned",
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Medium
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "Points decay over time (1 point per 10 minutes). " +
                        "Contacts get 2x higher thresholds and 2x faster decay.",
                style = MaterialTheme.typography.bodySmall
            )
        }
    /**
     * Uses onTertiaryContainer, the content color Material 3 pairs with tertiaryContainer. The
     * small padding sizes it as a compact badge.
     */
    internal val violationRecordContactBadge: @Composable () -> Unit = {
                    Text(
                        text = "CONTACT",
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onTertiaryContainer
                    )
                }
    internal val unbanPeerButtonLabel: @Composable RowScope.() -> Unit = {
                    Text("Unban Peer")
                }
    internal val clearViolationsButtonLabel: @Composable RowScope.() -> Unit = {
                    Text("Clear Violations")
                }
}
