/*
 * Describes a proposed entry: nullable parsed fields plus a memo and a field map.
 */
package com.ns.tally.data.api

/**
 * memo and fields have no default and must always be passed.
 */
data class AgentProposalDto(
    val kind: String? = null,
    val amount: String? = null,
    val accountId: String? = null,
    val toAccountId: String? = null,
    val categoryId: String? = null,
    val occurredAt: String? = null,
    val timeConfirmed: Boolean? = null,
    val memo: String,
    val schemaVersion: Int? = null,
    val fields: Map<String, Any?>,
    val projectId: String? = null,
    val merchantId: String? = null,
    val memberId: String? = null,
)
