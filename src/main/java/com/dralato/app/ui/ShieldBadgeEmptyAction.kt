package com.dralato.app.ui

/** No-op default callback used by ShieldBadge. */
internal object ShieldBadgeEmptyAction : () -> Unit {
    /**
     * Does nothing on purpose, so a tap without a handler has no effect.
     */
    override fun invoke() {}
}
