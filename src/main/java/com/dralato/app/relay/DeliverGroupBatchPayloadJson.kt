/*
 * Supplies a JSON configuration block that makes decoding ignore unknown keys.
 */
package com.dralato.app.relay

internal val RelayService.deliverGroupBatchPayloadJson: kotlinx.serialization.json.JsonBuilder.() -> Unit
    get() {
        return { ignoreUnknownKeys = true }
    }
