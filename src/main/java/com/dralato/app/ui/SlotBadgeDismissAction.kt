package com.dralato.app.ui

/**
 * Same steps as SlotBadgeAction: assign the badge to the slot, then dismiss.
 */
internal class SlotBadgeDismissAction(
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
