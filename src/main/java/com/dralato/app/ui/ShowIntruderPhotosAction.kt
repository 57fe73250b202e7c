/*
 * Wraps a given callback and calls it on each invocation.
 */
package com.dralato.app.ui

class ShowIntruderPhotosAction(
    private val onShowIntruderPhotos: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onShowIntruderPhotos()
    }
}
