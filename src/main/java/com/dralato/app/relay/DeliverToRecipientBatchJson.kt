/*
 * Provides JSON builder settings under which decoding skips keys it does not recognize.
 */
package com.dralato.app.relay

internal val RelayService.deliverToRecipientBatchJson: kotlinx.serialization.json.JsonBuilder.() -> Unit
    get() {
        return { ignoreUnknownKeys = true }
    }
