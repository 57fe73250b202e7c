package com.dralato.app.util

/** Mesh Score ranks in ascending [threshold] order; [NEWCOMER] is the fallback. */
enum class Rank(val threshold: Long) {
    NEWCOMER(0),
    NODE(100),
    RELAY(500),
    BEACON(2_000),
    MESH_GUARDIAN(10_000),
    MESH_LEGEND(50_000),
}
