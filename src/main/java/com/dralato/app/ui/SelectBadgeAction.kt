/*
 * Click callback that writes its badge into the shared selectedBadge state, replacing any earlier
 * selection.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class SelectBadgeAction(
    private val badge: BadgeData,
    private val selectedBadge: MutableState<BadgeData?>,
) : () -> Unit {
    override fun invoke() {
        selectedBadge.value = badge
    }
}
