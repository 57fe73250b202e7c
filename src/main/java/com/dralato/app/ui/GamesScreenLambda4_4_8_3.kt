package com.dralato.app.ui

/**
 * No-op delete action, used where a card must offer no deletion.
 */
internal object GamesScreenLambda4_4_8_3 : Function0<Unit> {
    override fun invoke() {}
}
