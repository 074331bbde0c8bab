/*
 * Carries an owner's agent rate limits, daily model-call counts, reset time as text, audit entries
 * and untyped denial records.
 */
package com.ns.tally.data.api

data class AgentProtectionDto(
    val ownerUserId: String,
    val requestsPerMinute: Int,
    val modelCallsPerDay: Int,
    val modelCallsUsed: Int,
    val modelCallsRemaining: Int,
    val resetsAt: String,
    val audit: List<AgentAuditDto>,
    val denials: List<Map<String, Any>>,
)
