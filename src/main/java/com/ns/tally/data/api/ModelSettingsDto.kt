/*
 * Data class for one owner's model settings: mode, active connection id, two status flags and a
 * ModelConnectionDto list.
 */
package com.ns.tally.data.api

data class ModelSettingsDto(
    val ownerUserId: String,
    val mode: String,
    val activeConnectionId: String,
    val environmentDefault: Boolean,
    val masterKeyReady: Boolean,
    val connections: List<ModelConnectionDto>,
)
