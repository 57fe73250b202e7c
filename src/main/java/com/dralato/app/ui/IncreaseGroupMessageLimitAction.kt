/*
 * Raises the shared group message limit by 100 each time it is invoked, so 100 becomes 200.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

class IncreaseGroupMessageLimitAction(
    private val groupMessageLimit: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        groupMessageLimit.value = groupMessageLimit.value + 100
    }
}
