/*
 * Callback object whose invoke does nothing, for a required no-argument action.
 */
package com.dralato.app.ui

internal object FifthOnboardingNoOp : () -> Unit {
override fun invoke() {}
}
