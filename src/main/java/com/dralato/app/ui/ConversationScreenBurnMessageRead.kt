/*
 * Zero-argument callback that reports a burn-message read to viewModel.onBurnMessageRead.
 */
package com.dralato.app.ui

import kotlin.jvm.internal.Lambda

internal class ConversationScreenBurnMessageRead(
    private val viewModel: DralatoViewModel
) : Lambda<Unit>(0), () -> Unit {

    override fun invoke() {
        viewModel.onBurnMessageRead()
    }
}
