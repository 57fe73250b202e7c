/*
 * Stateless no-argument callback whose invoke returns immediately without any effect.
 */
package com.dralato.app.ui

internal object ThirdOnboardingNoOp : () -> Unit {
override fun invoke() {}
}
