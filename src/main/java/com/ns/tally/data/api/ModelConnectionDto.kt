/*
 * Describes one saved model connection as immutable values; it only reports whether an API key
 * exists, and its protocol is typed as Any.
 */
package com.ns.tally.data.api

data class ModelConnectionDto(
    val id: String,
    val name: String,
    val protocol: Any,
    val baseUrl: String,
    val model: String,
    val timeoutSeconds: Int,
    val jsonMode: Boolean,
    val allowPrivateNetwork: Boolean,
    val tokenParameter: String? = null,
    val hasApiKey: Boolean,
    val version: Int,
    val endpoint: String,
)
