/*
 * Zero-argument callback that flips isBurnMessage; writing to the MutableState recomposes any
 * composable reading it.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class ConversationScreenBurnToggle(
    private val isBurnMessage: MutableState<Boolean>
) : Lambda<Unit>(0), () -> Unit {

    override fun invoke() {
        isBurnMessage.value = !isBurnMessage.value
    }
}
