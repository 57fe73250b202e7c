/*
 * Pairs a text label with a float value as an immutable record.
 */
package com.dralato.app.ui

data class OvernightRadarMetric(
    val label: String,
    val value: Float,
)
