package com.dralato.app.ui

import kotlinx.serialization.json.JsonBuilder

internal object SendGroupInviteJsonConfig : Function1<JsonBuilder, Unit> {
    override fun invoke(builder: JsonBuilder) {
        // Writes default-valued fields such as messageType, which the receiver reads.
        builder.encodeDefaults = true
    }
}
