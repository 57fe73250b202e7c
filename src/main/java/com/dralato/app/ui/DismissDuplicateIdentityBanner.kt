/*
 * Marks the duplicate-identity banner as dismissed by setting shared Compose state to true, so
 * readers of that state recompose.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class DismissDuplicateIdentityBanner(
    private val duplicateIdentityBannerDismissed: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        duplicateIdentityBannerDismissed.value = true
    }
}
