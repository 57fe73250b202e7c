/*
 * Callback that removes the badge at showcaseSlotIndex, which may be null, and then calls
 * onDismiss.
 */
package com.dralato.app.ui

internal class RemoveShowcaseSlotAction(
    private val onRemoveFromShowcase: (Int?) -> Unit,
    private val showcaseSlotIndex: Int?,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onRemoveFromShowcase(showcaseSlotIndex)
        onDismiss()
    }
}
