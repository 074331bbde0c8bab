/*
 * Data class for a model test outcome: an ok flag, latency in milliseconds and a message.
 */
package com.ns.tally.data.api

data class ModelTestResult(
    val ok: Boolean,
    val latencyMs: Int,
    val message: String,
)
