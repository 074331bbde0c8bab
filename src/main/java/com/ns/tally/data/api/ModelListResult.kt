/*
 * Data class for a model-listing result: a supported flag, model names and a message.
 */
package com.ns.tally.data.api

data class ModelListResult(
    val supported: Boolean,
    val models: List<String>,
    val message: String,
)
