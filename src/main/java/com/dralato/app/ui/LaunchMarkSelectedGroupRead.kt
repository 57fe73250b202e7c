/*
 * Starts a coroutine in the given scope that marks the selected group's messages read, and returns
 * before that work finishes.
 */
package com.dralato.app.ui

import androidx.compose.runtime.State
import com.dralato.app.database.GroupEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun launchMarkSelectedGroupRead(
    scope: CoroutineScope,
    viewModel: DralatoViewModel,
    selectedGroup: State<GroupEntity?>
) {
    scope.launch { markSelectedGroupRead(viewModel, selectedGroup) }
}
