/*
 * Stateless callable that does nothing when invoked, for handlers needing no action.
 */
package com.dralato.app.ui

internal object MemberCardNoOp : () -> Unit {
    override fun invoke() {}
}
