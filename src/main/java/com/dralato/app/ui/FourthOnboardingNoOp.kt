/*
 * Singleton () -> Unit callback that deliberately performs no work when invoked.
 */
package com.dralato.app.ui

internal object FourthOnboardingNoOp : () -> Unit {
override fun invoke() {}
}
