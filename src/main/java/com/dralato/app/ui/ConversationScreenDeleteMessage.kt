/*
 * One-argument callback that passes the string it receives to viewModel.deleteMessage.
 */
package com.dralato.app.ui

import kotlin.jvm.internal.Lambda

internal class ConversationScreenDeleteMessage(
    private val viewModel: DralatoViewModel
) : Lambda<Unit>(1), (String) -> Unit {

    override fun invoke(it: String) {
        viewModel.deleteMessage(it)
    }
}
