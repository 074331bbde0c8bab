/*
 * Holds a draft's proposal together with its status, version, hash, expiry and warnings.
 */
package com.ns.tally.data.api

/**
 * Only fieldErrors and transaction may be omitted; both then default to null.
 */
data class AgentDraftDto(
    val id: String,
    val bookId: String,
    val version: Int,
    val status: String,
    val contentHash: String,
    val expiresAt: String,
    val proposal: AgentProposalDto,
    val missing: List<String>,
    val fieldErrors: Map<String, Any?>? = null,
    val warnings: List<String>,
    val parser: String,
    val transaction: TransactionDto? = null,
)
