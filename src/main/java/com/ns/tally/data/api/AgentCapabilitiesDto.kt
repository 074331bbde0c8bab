/*
 * Reports agent settings for an owner; connection, model and protocol default to null when absent.
 */
package com.ns.tally.data.api

data class AgentCapabilitiesDto(val ownerUserId: String, val mode: String, val modelConfigured: Boolean, val connectionName: String? = null, val model: String? = null, val protocol: String? = null, val confirmationRequired: Boolean, val pendingStorage: String, val expiresMinutes: Int)
