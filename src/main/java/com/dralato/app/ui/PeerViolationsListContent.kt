package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.dralato.app.network.PeerPenalty
import com.dralato.app.network.PeerViolationRecord
import com.dralato.app.network.ViolationMetrics

/**
 * Builds the violations list: a metrics row, a fixed row, then either the empty-state row or
 * banned peers followed by all other peers.
 */
private class PeerViolationsListContent(
    private val metricsDelegate: MutableState<ViolationMetrics>,
    private val violationsDelegate: MutableState<List<PeerViolationRecord>>,
    private val peerToClearDelegate: MutableState<String?>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item {
            PeerViolationsMetricsItem(metricsDelegate)()
        }

        lazyColumn.item(content = ComposableSingletonsPeerViolationsScreen.lambda3)

        // Reads the current list once so the partition and both sections see the same snapshot.
        val violations = PeerViolationsScreenLambda4(violationsDelegate)
        if (violations.isEmpty()) {
            lazyColumn.item(content = ComposableSingletonsPeerViolationsScreen.lambda5)
        } else {
            // Temp-banned and banned peers go first; every other penalty falls into the second
            // section.
            val (banned, others) = violations.partition { violation ->
                violation.currentPenalty is PeerPenalty.TempBanned ||
                    violation.currentPenalty is PeerPenalty.Banned
            }

            if (banned.isNotEmpty()) {
                lazyColumn.item {
                    PeerViolationsTempHeader(banned)()
                }
                
                // Rows have no keys, so they are identified by position and may lose state when
                // the list shifts.
                lazyColumn.items(
                    count = banned.size,
                    key = null,
                    contentType = PeerViolationsBannedContentType,
                    itemContent = PeerViolationsBannedItem(banned, peerToClearDelegate)
                )
                
                // This separator is added only when both sections are present.
                if (others.isNotEmpty()) {
                    lazyColumn.item(content = ComposableSingletonsPeerViolationsScreen.lambda6)
                }
            }

            if (others.isNotEmpty()) {
                lazyColumn.item {
                    PeerViolationsOtherHeader(others)()
                }
                
                lazyColumn.items(
                    count = others.size,
                    key = null,
                    contentType = PeerViolationsOtherContentType,
                    itemContent = PeerViolationsOtherItem(others, peerToClearDelegate)
                )
            }
        }
    }
}
