package com.dralato.app.ui

/**
 * Removes the badge in the given showcase slot, then closes the dialog; a null index is passed
 * through as is.
 */
internal class RemoveShowcaseSlotAction(
    private val onRemoveFromShowcase: kotlin.jvm.functions.Function1<Int?, Unit>,
    private val showcaseSlotIndex: Int?,
    private val onDismiss: kotlin.jvm.functions.Function0<Unit>
) : kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() {
        onRemoveFromShowcase(showcaseSlotIndex)
        onDismiss()
    }
}
