/*
 * Callback that places badge into slot index through onSlotBadge and then calls onDismiss.
 */
package com.dralato.app.ui

internal class SlotBadgeAction(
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
