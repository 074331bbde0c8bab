/*
 * Bundles the values for creating a transaction: amount and occurredAt stay strings, and fields
 * carries extra non-null values keyed by name.
 */
package com.ns.tally.data.api

/**
 * Every id except accountId defaults to null, as does accountVersion, so callers may omit them.
 */
data class CreateTransactionCommand(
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
    val fields: Map<String, Any>,
    val accountVersion: Int? = null,
)
