/*
 * Renders a fixed list of 36 account statistics as a column of label/value rows separated by
 * dividers. Each value arrives already formatted as a string and is shown unchanged; this class
 * only pairs it with a display label. Tapping a row stores that row's label and value in the
 * shared selectedStatDelegate state, which this class writes but never reads or resets, so any
 * reaction to a selection lives with the caller. Every row's text size comes from getBodyFontSize
 * applied to currentFontSize.
 */
package com.dralato.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class AccountSettingsStatsContent(
    private val installDate: String,
    private val daysActive: String,
    private val currentRank: String,
    private val nextRank: String,
    private val meshScore: String,
    private val totalAppSessions: String,
    private val avgSessionLength: String,
    private val messagesSent: String,
    private val messagesReceived: String,
    private val burnMessagesSent: String,
    private val burnMessagesReceived: String,
    private val messagesRelayed: String,
    private val postmanModeMessages: String,
    private val invalidPeersRejected: String,
    private val totalDataRelayed: String,
    private val relaySuccessRate: String,
    private val uniquePeersEver: String,
    private val highestActivePeers: String,
    private val contributionRatio: String,
    private val totalRelayUptime: String,
    private val longestRelayChain: String,
    private val longestActiveStreak: String,
    private val mostMessagesInADay: String,
    private val fastestReply: String,
    private val longestMessageSent: String,
    private val totalCharsSent: String,
    private val ghostModeRecord: String,
    private val firstMessageSent: String,
    private val conversationsStarted: String,
    private val avgResponseTime: String,
    private val talkerRatio: String,
    private val mostActiveContact: String,
    private val mostEverContacts: String,
    private val mostEverGroupsJoined: String,
    private val groupsCreated: String,
    private val lateNightMessages: String,
    private val selectedStatDelegate: MutableState<Pair<String, String>?>,
    private val currentFontSize: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // List order is the on-screen order, top to bottom. Some labels differ from their
        // properties (postmanModeMessages shows as Postmaster Messages, totalCharsSent as
        // Character Count), so trace rows by label. The list is rebuilt on each recomposition.
        val stats =
            listOf(
                Pair("Install Date", installDate),
                Pair("Days Active", daysActive),
                Pair("Current Rank", currentRank),
                Pair("Next Rank", nextRank),
                Pair("Mesh Score", meshScore),
                Pair("Total App Sessions", totalAppSessions),
                Pair("Avg Session Length", avgSessionLength),
                Pair("Messages Sent", messagesSent),
                Pair("Messages Received", messagesReceived),
                Pair("Burn Messages Sent", burnMessagesSent),
                Pair("Burn Messages Received", burnMessagesReceived),
                Pair("Messages Relayed", messagesRelayed),
                Pair("Postmaster Messages", postmanModeMessages),
                Pair("Invalid Peers Rejected", invalidPeersRejected),
                Pair("Total Data Relayed", totalDataRelayed),
                Pair("Relay Success Rate", relaySuccessRate),
                Pair("Unique Peers Ever", uniquePeersEver),
                Pair("Highest Active Peers", highestActivePeers),
                Pair("Contribution Ratio", contributionRatio),
                Pair("Total Relay Uptime", totalRelayUptime),
                Pair("Longest Relay Chain", longestRelayChain),
                Pair("Longest Active Streak", longestActiveStreak),
                Pair("Most Messages in a Day", mostMessagesInADay),
                Pair("Fastest Reply", fastestReply),
                Pair("Longest Message Sent", longestMessageSent),
                Pair("Character Count", totalCharsSent),
                Pair("Ghost Mode Record", ghostModeRecord),
                Pair("First Message Sent", firstMessageSent),
                Pair("Conversations Started", conversationsStarted),
                Pair("Avg Response Time", avgResponseTime),
                Pair("Talker Ratio", talkerRatio),
                Pair("Most Active Contact", mostActiveContact),
                Pair("Most Ever Contacts", mostEverContacts),
                Pair("Most Groups Joined", mostEverGroupsJoined),
                Pair("Groups Created", groupsCreated),
                Pair("Late Night Messages", lateNightMessages),
            )
        // A Column does not scroll by itself, so any scrolling must come from the container this
        // content is placed in.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
        ) {
            stats.forEachIndexed { index, (label, value) ->
                if (index > 0) {
                    // Dividers go between rows and not before the first, so 36 rows give 35
                    // dividers; half-alpha outlineVariant keeps them faint.
                    Divider(
                        modifier = Modifier.padding(vertical = 8.dp),
                        color =
                            MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
                    )
                }
                // Because clickable comes before padding, the tap area spans the full width plus
                // the 4dp vertical padding. A tap replaces any earlier selection with this row's
                // pair.
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clickable { selectedStatDelegate.value = Pair(label, value) }
                            .padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val typography = MaterialTheme.typography
                    val bodyStyle = typography.bodyMedium
                    // Both texts share this size, derived from the font-size setting string; the
                    // explicit fontSize overrides the size inside bodyStyle.
                    val bodyFontSize = getBodyFontSize(currentFontSize)
                    // SpaceBetween puts the label at the left edge and the value at the right; the
                    // muted onSurfaceVariant color sets the label apart.
                    Text(
                        text = label,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = bodyFontSize,
                        style = bodyStyle,
                    )
                    // SemiBold weight and onSurface color emphasise the value; an empty value
                    // string still yields a row with nothing on the right.
                    Text(
                        text = value,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = bodyFontSize,
                        style = bodyStyle,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}
