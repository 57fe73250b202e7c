/*
 * Builds the lazy list of the violations screen from shared state. It shows a metrics summary and
 * an explanation card, then either an empty-state item or the violations split into banned and
 * other sections. Each section has a header item followed by one row per record. Rows receive the
 * peer-selection state so they can mark a peer for clearing.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.dralato.app.network.PeerPenalty
import com.dralato.app.network.PeerViolationRecord
import com.dralato.app.network.ViolationMetrics

internal class PeerViolationsListContent(
    private val metricsDelegate: MutableState<ViolationMetrics?>,
    private val violationsDelegate: MutableState<List<PeerViolationRecord>>,
    private val peerToClearDelegate: MutableState<String?>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item {
            with(MetricsSummaryItem(metricsDelegate)) { invoke() }
        }

        lazyColumn.item(content = PeerViolationsScreenLambdas.explanationCardItem)

        val violations = violationsDelegate.value
        // An empty list yields only the no-violations item after the summary and explanation.
        if (violations.isEmpty()) {
            lazyColumn.item(content = PeerViolationsScreenLambdas.noViolationsItem)
        } else {
            // Temporary and permanent bans go to banned and every other record to others, keeping
            // order; penalties TempBanned, other, Banned give banned size 2 and others size 1.
            val (banned, others) = violations.partition { violation ->
                violation.currentPenalty is PeerPenalty.TempBanned ||
                    violation.currentPenalty is PeerPenalty.Banned
            }

            if (banned.isNotEmpty()) {
                lazyColumn.item {
                    with(BannedPeersHeaderItem(banned)) { invoke() }
                }
                
                lazyColumn.items(
                    count = banned.size,
                    key = null,
                    contentType = BannedItemContentTypeLookup(NullContentTypeLambda, banned),
                    itemContent = { i -> with(BannedPeerItemContent(banned, peerToClearDelegate)) { invoke(i) } }
                )
                
                // This extra section header appears only when both groups exist, to separate the
                // banned rows from the rest.
                if (others.isNotEmpty()) {
                    lazyColumn.item(content = PeerViolationsScreenLambdas.violatingPeersSectionHeader)
                }
            }

            if (others.isNotEmpty()) {
                lazyColumn.item {
                    with(OtherViolationsHeaderItem(others)) { invoke() }
                }
                
                lazyColumn.items(
                    count = others.size,
                    key = null,
                    contentType = OtherItemContentTypeLookup(NullContentTypeLambda, others),
                    itemContent = { i -> with(OtherPeerItemContent(others, peerToClearDelegate)) { invoke(i) } }
                )
            }
        }
    }
}
