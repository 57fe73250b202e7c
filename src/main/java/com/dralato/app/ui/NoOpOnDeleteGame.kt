/*
 * Shared delete callback that does nothing when a card's delete is triggered.
 */
package com.dralato.app.ui

internal object NoOpOnDeleteGame : Function0<Unit> {
    override fun invoke() {}
}
