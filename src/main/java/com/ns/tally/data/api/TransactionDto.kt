/*
 * Holds one transaction record as a Kotlin data class, so equality, hashCode, copy and toString
 * come from its constructor properties.
 */
package com.ns.tally.data.api

/**
 * Nullable properties default to null and may be omitted. Amount, refunded and the timestamps stay
 * plain strings, and nothing here parses or validates them.
 */
data class TransactionDto(
    val projectId: String? = null,
    val merchantId: String? = null,
    val memberId: String? = null,
    val kind: TransactionKind,
    val amount: String,
    val accountId: String,
    val toAccountId: String? = null,
    val categoryId: String? = null,
    val originalId: String? = null,
    val occurredAt: String,
    val memo: String,
    val schemaVersion: Int,
    val fields: Map<String, Any?>,
    val accountVersion: Int? = null,
    val agentSource: AgentSourceDto? = null,
    val accountName: String? = null,
    val categoryName: String? = null,
    val categoryPath: String? = null,
    val id: String,
    val bookId: String,
    val version: Int,
    val refunded: String,
    val deleted: Boolean,
    val createdAt: String,
    val updatedAt: String,
)
