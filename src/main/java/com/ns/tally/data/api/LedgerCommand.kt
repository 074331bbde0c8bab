/*
 * Holds one ledger transaction request as immutable values, keeping amount and time as strings and
 * any extra data in a loose map.
 */
package com.ns.tally.data.api

/**
 * Every nullable property defaults to null, so it can be left out.
 */
data class LedgerCommand(
    val projectId: String? = null,
    val merchantId: String? = null,
    val memberId: String? = null,
    val operationId: String,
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
    val baseVersion: Int? = null,
)
