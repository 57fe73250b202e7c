/*
 * Renders the all-time statistics card in account settings as a composable lambda object that fits
 * wherever LazyItemScope item content is expected. Every statistic arrives as an already formatted
 * string and is passed on unchanged, so this class does no calculation or formatting of its own.
 * The font size string goes to both the card and its content. The shared selectedStat state is
 * handed through, so a selection made inside the content can be read by whoever owns that state.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Holding the values as constructor fields lets one instance stand in for an item content lambda.
 * The field order does not matter, because every forward below uses named arguments.
 */
internal class AccountSettingsAllTimeStats(
    private val currentFontSize: String,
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
    private val selectedStat: MutableState<Pair<String, String>?>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(items: LazyItemScope) {
        // SettingsCard draws the titled frame, and the stats body is supplied as its trailing
        // content lambda.
        SettingsCard(title = "All Time Stats", currentFontSize = currentFontSize) {
            // The value produced by AccountSettingsStatsContent is called through the trailing
            // empty parentheses, and that call is what composes the stats inside the card.
            // selectedStat is passed as the same MutableState object, so writes made there reach
            // the caller.
            AccountSettingsStatsContent(
                installDate = installDate,
                daysActive = daysActive,
                currentRank = currentRank,
                nextRank = nextRank,
                meshScore = meshScore,
                totalAppSessions = totalAppSessions,
                avgSessionLength = avgSessionLength,
                messagesSent = messagesSent,
                messagesReceived = messagesReceived,
                burnMessagesSent = burnMessagesSent,
                burnMessagesReceived = burnMessagesReceived,
                messagesRelayed = messagesRelayed,
                postmanModeMessages = postmanModeMessages,
                invalidPeersRejected = invalidPeersRejected,
                totalDataRelayed = totalDataRelayed,
                relaySuccessRate = relaySuccessRate,
                uniquePeersEver = uniquePeersEver,
                highestActivePeers = highestActivePeers,
                contributionRatio = contributionRatio,
                totalRelayUptime = totalRelayUptime,
                longestRelayChain = longestRelayChain,
                longestActiveStreak = longestActiveStreak,
                mostMessagesInADay = mostMessagesInADay,
                fastestReply = fastestReply,
                longestMessageSent = longestMessageSent,
                totalCharsSent = totalCharsSent,
                ghostModeRecord = ghostModeRecord,
                firstMessageSent = firstMessageSent,
                conversationsStarted = conversationsStarted,
                avgResponseTime = avgResponseTime,
                talkerRatio = talkerRatio,
                mostActiveContact = mostActiveContact,
                mostEverContacts = mostEverContacts,
                mostEverGroupsJoined = mostEverGroupsJoined,
                groupsCreated = groupsCreated,
                lateNightMessages = lateNightMessages,
                selectedStatDelegate = selectedStat,
                currentFontSize = currentFontSize,
            )()
        }
    }
}
