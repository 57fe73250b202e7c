/*
 * Shared edit callback that does nothing when a card's edit is triggered.
 */
package com.dralato.app.ui

internal object NoOpOnEditGame : Function0<Unit> {
    override fun invoke() {}
}
