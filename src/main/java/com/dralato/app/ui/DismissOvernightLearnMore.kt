/*
 * A no-argument callback that clears the shared overnight learn-more flag by setting it to false.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

class DismissOvernightLearnMore(
    private val showOvernightLearnMore: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showOvernightLearnMore.value = false
    }
}
