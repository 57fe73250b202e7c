package com.dralato.app.ui

/**
 * No-op edit action, used where a card must offer no editing.
 */
internal object GamesScreenLambda4_4_8_2 : Function0<Unit> {
    override fun invoke() {}
}
