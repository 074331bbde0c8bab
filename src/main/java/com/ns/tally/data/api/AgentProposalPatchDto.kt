/*
 * Holds a partial update to an agent proposal: each field is nullable and defaults to null, so a
 * caller can build one naming only the values it carries.
 */
package com.ns.tally.data.api

data class AgentProposalPatchDto(
    val kind: String? = null,
    val amount: String? = null,
    val accountId: String? = null,
    val categoryId: String? = null,
    val occurredAt: String? = null,
    val timeConfirmed: Boolean? = null,
    val memo: String? = null,
    val fields: Map<String, Any>? = null,
    val projectId: String? = null,
    val merchantId: String? = null,
    val memberId: String? = null,
)
