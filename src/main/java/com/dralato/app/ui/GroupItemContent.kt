/*
 * Renders one lazy-list row by taking the group at the given index and drawing its card, which
 * reports clicks with that group.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dralato.app.database.GroupEntity

internal class GroupItemContent(
    private val items: List<GroupEntity>,
    private val onGroupClick: (GroupEntity) -> Unit,
    private val viewModel: DralatoViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val group = items[index]
        GroupCard(group, { onGroupClick(group) }, viewModel)
    }
}
