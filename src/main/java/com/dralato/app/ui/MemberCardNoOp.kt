package com.dralato.app.ui

/**
 * Shared no-op click handler for member cards, one instance for all.
 */
private object MemberCardNoOp : () -> Unit {
    override fun invoke() {}
}
