package com.dralato.app.ui

/**
 * Puts the badge into the chosen showcase slot, then closes the picker.
 */
internal class SlotBadgeAction(
    private val onSlotBadge: kotlin.jvm.functions.Function2<Int, BadgeData, Unit>,
    private val index: Int,
    private val badge: BadgeData,
    private val onDismiss: kotlin.jvm.functions.Function0<Unit>
) : kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() {
        onSlotBadge(index, badge)
        onDismiss()
    }
}
