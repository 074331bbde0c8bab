/*
 * Describes one agent audit entry; its duration and timestamp are strings.
 */
package com.ns.tally.data.api

data class AgentAuditDto(val id: String, val action: String, val outcome: String, val externalModel: Boolean, val inputLength: Int, val failureCode: String, val createdAt: String, val durationMs: String)
