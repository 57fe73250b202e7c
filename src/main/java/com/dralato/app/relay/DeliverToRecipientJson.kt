/*
 * Yields JSON builder settings that let decoding tolerate keys absent from the target type.
 */
package com.dralato.app.relay

internal val RelayService.deliverToRecipientJson: kotlinx.serialization.json.JsonBuilder.() -> Unit
    get() {
        return { ignoreUnknownKeys = true }
    }
