/*
 * Callback that passes index and badge to onSlotBadge and then calls onDismiss, in that order.
 */
package com.dralato.app.ui

internal class SlotBadgeDismissAction(
    private val onSlotBadge: (Int, BadgeData) -> Unit,
    private val index: Int,
    private val badge: BadgeData,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onSlotBadge(index, badge)
        onDismiss()
    }
}
