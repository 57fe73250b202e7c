/*
 * Marks the selected group's messages read through the view model, by the group's public key; a
 * null selection throws.
 */
package com.dralato.app.ui

import androidx.compose.runtime.State
import com.dralato.app.database.GroupEntity

suspend fun markSelectedGroupRead(
    viewModel: DralatoViewModel,
    selectedGroup: State<GroupEntity?>
) {
    viewModel.markGroupMessagesRead(selectedGroup.value!!.groupPublicKey)
}
