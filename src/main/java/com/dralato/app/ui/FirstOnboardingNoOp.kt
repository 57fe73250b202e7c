/*
 * Stateless no-argument callback whose invoke returns immediately without any effect.
 */
package com.dralato.app.ui

internal object FirstOnboardingNoOp : () -> Unit {
override fun invoke() {}
}
