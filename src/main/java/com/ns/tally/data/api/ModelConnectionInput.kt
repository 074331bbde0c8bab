/*
 * Holds the settings for one model connection as plain values; as a data class it gets value
 * equality and copy.
 */
package com.ns.tally.data.api

data class ModelConnectionInput(
    val name: String,
    val protocol: Any,
    val baseUrl: String,
    val model: String,
    val timeoutSeconds: Int,
    val jsonMode: Boolean,
    val allowPrivateNetwork: Boolean,
    val tokenParameter: String? = null,
    val apiKey: String? = null,
    val clearApiKey: Boolean? = null,
    val version: Int? = null,
)
