/*
 * Carries the values of a transaction update as read-only properties; seven optional fields
 * default to null.
 */
package com.ns.tally.data.api

/**
 * The other eight, including baseVersion and fields, have no default and must always be passed.
 */
data class UpdateTransactionCommand(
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
    val baseVersion: Int,
)
