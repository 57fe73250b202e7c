package com.dralato.app.util

import kotlinx.serialization.Serializable

/** Serializable form of [StatsManager]'s counters and string stats, keyed by [StatKey] name. */
@Serializable
data class StatsSnapshot(
    val counters: Map<String, Long> = emptyMap(),
    val strings: Map<String, String> = emptyMap(),
)
