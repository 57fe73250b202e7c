package com.dralato.app.ui

import kotlinx.serialization.json.JsonBuilder

private object SendGroupInviteJsonConfig : Function1<JsonBuilder, Unit> {
    override fun invoke(builder: JsonBuilder) {
        // Sets the builder flag a to true for the invite Json instance.
        builder.a = true
    }
}
