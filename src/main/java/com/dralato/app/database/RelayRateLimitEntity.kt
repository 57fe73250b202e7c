package com.dralato.app.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "relay_rate_limits")
data class RelayRateLimitEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val senderPublicKey: String,
    val timestamp: Long
)
