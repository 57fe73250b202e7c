/*
 * Returns a JSON setup block that tells the decoder to ignore unrecognized keys.
 */
package com.dralato.app.relay

internal val RelayService.deliverToRecipientChainSeedUpdateJson: kotlinx.serialization.json.JsonBuilder.() -> Unit
    get() {
        return { ignoreUnknownKeys = true }
    }
