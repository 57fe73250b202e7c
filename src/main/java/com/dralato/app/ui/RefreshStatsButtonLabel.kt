/*
 * Button label that switches between the refresh text and an in-progress text according to
 * isRefreshing.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RefreshStatsButtonLabel(
    private val isRefreshing: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(rowScope: RowScope) {
        // Reading isRefreshing.value here makes the label recompose whenever the flag changes.
        Text(if (isRefreshing.value) "Refreshing..." else "Refresh Stats")
    }
}
