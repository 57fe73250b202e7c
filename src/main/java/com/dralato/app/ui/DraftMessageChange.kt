/*
 * Handles text edits by updating the visible message state and saving the same text as this
 * group's draft through the view model.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

class DraftMessageChange(
    private val viewModel: DralatoViewModel,
    private val groupPublicKey: String,
    private val messageText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        messageText.value = it
        viewModel.setDraftMessage(groupPublicKey, it)
    }
}
