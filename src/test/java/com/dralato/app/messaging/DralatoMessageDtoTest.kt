package com.dralato.app.messaging

import com.dralato.app.protocol.DralatoMessage
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Test

class DralatoMessageDtoTest {

    @Test
    fun messageSurvivesTheWireForm() {
        val message = DralatoMessage(
            protocolVersion = "dralato-v1", messageId = "id-1", senderPublicKey = "from-key",
            recipientPublicKey = "to-key", content = "Y2lwaGVy", iv = "aXY=", timestamp = 1_700_000_000_000,
            sequenceNumber = 3, ttlHops = 497, regionHint = "eu", signature = "c2ln",
        )

        val json = Json.encodeToString(DralatoMessageDto.serializer(), DralatoMessageDto.fromDralatoMessage(message))

        assertEquals(
            setOf("v", "id", "from", "to", "msg", "iv", "ts", "seq", "ttl", "reg", "sig"),
            Json.parseToJsonElement(json).jsonObject.keys,
        )
        assertEquals(message, Json.decodeFromString<DralatoMessageDto>(json).toDralatoMessage())
    }
}
