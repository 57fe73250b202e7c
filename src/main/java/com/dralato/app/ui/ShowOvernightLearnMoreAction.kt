/*
 * Sets the shared learn-more flag to true, and calling it again leaves the flag unchanged.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

class ShowOvernightLearnMoreAction(private val showOvernightLearnMore: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showOvernightLearnMore.value = true
    }

}
