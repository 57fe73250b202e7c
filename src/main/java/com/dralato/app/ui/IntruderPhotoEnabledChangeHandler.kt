/*
 * Wraps a Boolean callback so that only a true value is forwarded to it; false is ignored.
 */
package com.dralato.app.ui

internal class IntruderPhotoEnabledChangeHandler(
    private val onIntruderPhotoEnabledChange: (Boolean) -> Unit,
) : (Boolean) -> Unit {
        override operator fun invoke(it: Boolean) {
            if (it) {
                this.onIntruderPhotoEnabledChange(true);
            };
        }
}
