/*
 * Sends the text with its burn flag to the selected group's public key; a null selection throws.
 */
package com.dralato.app.ui

import androidx.compose.runtime.State
import com.dralato.app.database.GroupEntity

suspend fun sendSelectedGroupMessage(
    viewModel: DralatoViewModel,
    selectedGroup: State<GroupEntity?>,
    messageText: String,
    isBurnMessage: Boolean
) {
    viewModel.sendGroupMessage(selectedGroup.value!!.groupPublicKey, messageText, isBurnMessage)
}
